/*
 * Reads and saves one tenant's settings as java.util.Properties through TenantSettingsDAO, reading
 * under @TransactionalReadOnly and saving under @TransactionalReadWrite.
 */
package optimus.webframework.security.service;

import java.util.Properties;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.repository.TenantSettingsDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TenantSettingsService {
    @Autowired
    private TenantSettingsDAO dao;

    @TransactionalReadOnly
    public Properties getSettings(String tenantId) {
        return dao.getSettings(tenantId);
    }

    /**
     * The Properties object goes to the DAO as given; how missing or null settings are handled is
     * left to the DAO.
     */
    @TransactionalReadWrite
    public void saveSettings(String tenantId, Properties settings) {
        dao.saveSettings(tenantId, settings);
    }
}
