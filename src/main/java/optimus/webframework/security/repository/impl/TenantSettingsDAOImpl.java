/*
 * Reads and writes a tenant's settings as key/value rows, converting between TenantSetting
 * entities and a Properties object through the current Hibernate session. Saving works as a diff
 * against the stored rows: a row whose key is missing from the given Properties is deleted, a row
 * whose value differs is updated, and a key with no row is inserted.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import optimus.webframework.core.utils.StringUtils;
import optimus.webframework.security.model.TenantSetting;
import optimus.webframework.security.repository.TenantSettingsDAO;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TenantSettingsDAOImpl implements TenantSettingsDAO {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public Properties getSettings(String tenantId) {
        Session session = sessionFactory.getCurrentSession();
        return getSettings(session, tenantId);
    }

    private Properties getSettings(Session session, String tenantId) {
        // Rows are fetched sorted by key, but Properties is a hash table, so that order is not
        // kept. A tenant with no rows yields empty Properties.
        List<TenantSetting> settings = session.createCriteria(TenantSetting.class)
                .add(Restrictions.eq("tenantId", tenantId))
                .addOrder(Order.asc("key"))
                .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();
        Properties properties = new Properties();
        for (TenantSetting setting : settings) {
            properties.setProperty(setting.getKey(), setting.getValue());
        }
        return properties;
    }

    @Override
    public void saveSettings(String tenantId, Properties settings) {
        Session session = sessionFactory.getCurrentSession();
        saveSettings(session, tenantId, settings);
    }

    private void saveSettings(Session session, String tenantId, Properties settings) {
        // A null tenant id saves nothing, and null settings count as empty, which deletes every
        // stored setting of the tenant.
        if (tenantId == null) {
            return;
        }
        if (settings == null) {
            settings = new Properties();
        }

        List<TenantSetting> oldSettings = session.createCriteria(TenantSetting.class)
                .add(Restrictions.eq("tenantId", tenantId))
                .setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

        // Keys that already have a row are collected here so the insert pass can skip them.
        List<String> oldKeys = new ArrayList<String>();

        for (TenantSetting setting : oldSettings) {
            String key = setting.getKey();
            oldKeys.add(key);

            if (!settings.containsKey(key)) {
                // Delete old value if removed
                session.delete(setting);
            } else {
                // Update old value and store if changed
                String value = settings.getProperty(key);
                // Only a changed value is written back, so unchanged rows cost no update.
                if (!StringUtils.equals(value, setting.getValue())) {
                    setting.setValue(value);
                    session.update(setting);
                }
            }
        }

        // Store new values
        List<String> newKeys = new ArrayList<String>(settings.stringPropertyNames());
        // With stored {a=1, b=2} and given {a=3, c=4}, the first pass deletes b and updates a to
        // 3, and this pass inserts only c. stringPropertyNames includes only entries whose key and
        // value are both Strings, along with any defaults.
        for (String key : newKeys) {
            if (!oldKeys.contains(key)) {
                TenantSetting setting = new TenantSetting();
                setting.setTenantId(tenantId);
                setting.setKey(key);
                setting.setValue(settings.getProperty(key));
                session.save(setting);
            }
        }

    }

}
