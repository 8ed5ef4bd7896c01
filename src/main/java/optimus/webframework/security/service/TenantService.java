/*
 * Manages tenant records by forwarding each operation to TenantDAO, with reads under
 * @TransactionalReadOnly and writes under @TransactionalReadWrite. The listing methods take no
 * tenant id, since tenants themselves are what is listed.
 */
package optimus.webframework.security.service;

import java.util.List;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.repository.TenantDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantService {
    @Autowired
    private TenantDAO tenantDao;

    @TransactionalReadOnly
    public Tenant get(String tenantId) {
        return tenantDao.get(tenantId);
    }

    @TransactionalReadWrite
    public void create(Tenant tenant) {
        tenantDao.create(tenant);
    }

    @TransactionalReadWrite
    public void update(Tenant tenant) {
        tenantDao.update(tenant);
    }

    @TransactionalReadWrite
    public void delete(Tenant tenant) {
        tenantDao.delete(tenant);
    }

    /**
     * The old id, new id and new name go to the DAO in one call, so the whole rename happens
     * inside this single read-write transaction.
     */
    @TransactionalReadWrite
    public void rename(String oldTenantId, String newTenantId, String newTenantName) {
        tenantDao.rename(oldTenantId, newTenantId, newTenantName);
    }

    @TransactionalReadOnly
    public List<Tenant> list() {
        return tenantDao.list();
    }

    @TransactionalReadOnly
    public DataSourceResponse list(DataSourceRequest request) {
        return tenantDao.list(request);
    }
}
