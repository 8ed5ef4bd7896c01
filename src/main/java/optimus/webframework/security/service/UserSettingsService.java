/*
 * Reads and saves per-user settings as java.util.Properties by forwarding to UserSettingsDAO,
 * reading under @TransactionalReadOnly and saving under @TransactionalReadWrite.
 */
package optimus.webframework.security.service;

import java.util.Properties;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.repository.UserSettingsDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Per-user settings facade. In UserSettingsDAOImpl, a null settings map deletes all
 * stored settings for that user.
 */
@Service
public class UserSettingsService {
    @Autowired
    private UserSettingsDAO dao;

    @TransactionalReadOnly
    public Properties getSettings(String tenantId, String username) {
        return dao.getSettings(tenantId, username);
    }

    /**
     * The DAO reconciles the stored rows against this map, so any key left out of it is deleted
     * rather than kept.
     */
    @TransactionalReadWrite
    public void saveSettings(String tenantId, String username, Properties settings) {
        dao.saveSettings(tenantId, username, settings);
    }
}
