/*
 * Reads and saves system-wide settings as java.util.Properties through SystemSettingsDAO; unlike
 * the tenant and user settings services, it takes no tenant id or username.
 */
package optimus.webframework.security.service;

import java.util.Properties;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.repository.SystemSettingsDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SystemSettingsService {
    @Autowired
    private SystemSettingsDAO dao;

    @TransactionalReadOnly
    public Properties getSettings() {
        return dao.getSettings();
    }

    @TransactionalReadWrite
    public void saveSettings(Properties settings) {
        dao.saveSettings(settings);
    }
}
