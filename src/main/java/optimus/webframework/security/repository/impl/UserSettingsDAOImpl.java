/*
 * Keeps per-user settings as one UserSetting row per key, scoped by tenant id and username, and
 * hands them to callers as java.util.Properties. Both public methods take Hibernate's current
 * session and pass it to a private overload, so they need a session bound to the calling context,
 * as a surrounding transaction provides. Saving reconciles the stored rows with the given
 * Properties by deleting, updating and inserting rows.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import optimus.webframework.core.utils.StringUtils;
import optimus.webframework.security.model.UserSetting;
import optimus.webframework.security.repository.UserSettingsDAO;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UserSettingsDAOImpl implements UserSettingsDAO {
    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public Properties getSettings(String tenantId, String username) {
        Session session = sessionFactory.getCurrentSession();

        return getSettings(session, tenantId, username);
    }

    private Properties getSettings(Session session, String tenantId, String username) {
        List<UserSetting> settings = session.createCriteria(UserSetting.class)
                .add(Restrictions.eq("tenantId", tenantId))
                .add(Restrictions.eq("username", username))
                .addOrder(Order.asc("key"))
                .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
                .list();

        Properties properties = new Properties();
        // Each row becomes one property; if two rows shared a key, the one iterated last would
        // win.
        for (UserSetting setting : settings) {
            properties.setProperty(setting.getKey(), setting.getValue());
        }

        return properties;
    }

    @Override
    public void saveSettings(String tenantId, String username, Properties settings) {
        Session session = sessionFactory.getCurrentSession();

        saveSettings(session, tenantId, username, settings);
    }

    private void saveSettings(Session session, String tenantId, String username, Properties settings) {
        // A null tenant id or username makes the save a silent no-op rather than an error.
        if (tenantId == null) {
            return;
        }

        if (username == null) {
            return;
        }

        if (settings == null) {
            settings = new Properties();
        }

        List<UserSetting> oldSettings = session.createCriteria(UserSetting.class)
                .add(Restrictions.eq("tenantId", tenantId))
                .add(Restrictions.eq("username", username))
                .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
                .list();

        List<String> oldKeys = new ArrayList<String>();
        for (UserSetting setting : oldSettings) {
            String key = setting.getKey();
            oldKeys.add(key);

            // Keys absent from the new map are deleted; keys still present are updated only when
            // the value differs, so unchanged rows cause no write. Example: stored a=1, b=2 with
            // new b=3, c=4 deletes a and updates b to 3, and c is inserted by the next loop.
            if (!settings.containsKey(key)) {
                session.delete(setting);
            } else {
                String value = settings.getProperty(key);
                if (!StringUtils.equals(value, setting.getValue())) {
                    setting.setValue(value);
                    session.update(setting);
                }
            }
        }

        // Only keys not already in oldKeys are inserted, so no key is saved twice;
        // stringPropertyNames skips entries whose key or value is not a String.
        List<String> newKeys = new ArrayList<String>(settings.stringPropertyNames());
        for (String key : newKeys) {
            if (!oldKeys.contains(key)) {
                UserSetting setting = new UserSetting();
                setting.setTenantId(tenantId);
                setting.setUsername(username);
                setting.setKey(key);
                setting.setValue(settings.getProperty(key));

                session.save(setting);
            }
        }
    }
}
