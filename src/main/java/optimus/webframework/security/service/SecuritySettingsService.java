/*
 * Loads and saves a tenant's SecuritySettings through SecuritySettingsDAO. Both methods, the read
 * included, run under @TransactionalReadWrite, so the read is not limited to a read-only
 * transaction.
 */
package optimus.webframework.security.service;

import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.repository.SecuritySettingsDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SecuritySettingsService {
    @Autowired
    private SecuritySettingsDAO dao;

    @TransactionalReadWrite
    public SecuritySettings getSettings(String tenantId) {
        return dao.getSecuritySettings(tenantId);
    }

    @TransactionalReadWrite
    public void saveSettings(String tenantId, SecuritySettings settings) {
        dao.saveSecuritySettings(tenantId, settings);
    }
}
