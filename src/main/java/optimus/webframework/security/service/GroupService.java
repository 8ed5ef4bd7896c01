/*
 * Handles a tenant's groups by forwarding each operation to GroupDAO, with reads under
 * @TransactionalReadOnly and writes under @TransactionalReadWrite. The service holds no state
 * beyond the injected DAO.
 */
package optimus.webframework.security.service;

import java.util.List;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.model.Group;
import optimus.webframework.security.repository.GroupDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupService {
    @Autowired
    private GroupDAO dao;

    /**
     * The full flag is forwarded unchanged; what it changes about the loaded group is decided by
     * the DAO.
     */
    @TransactionalReadOnly
    public Group get(String tenantId, String groupname, boolean full) {
        return dao.get(tenantId, groupname, full);
    }

    @TransactionalReadWrite
    public void create(Group group) {
        dao.create(group);
    }

    @TransactionalReadWrite
    public void update(Group group) {
        dao.update(group);
    }

    @TransactionalReadWrite
    public void delete(Group group) {
        dao.delete(group);
    }

    @TransactionalReadOnly
    public List<Group> list(String tenantId, boolean full) {
        return dao.list(tenantId, full);
    }

    /**
     * This overload answers a DataSourceRequest with a DataSourceResponse from the DAO instead of
     * a plain list.
     */
    @TransactionalReadOnly
    public DataSourceResponse list(String tenantId, DataSourceRequest request) {
        return dao.list(tenantId, request);
    }
}
