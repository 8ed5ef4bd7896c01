/*
 * Keeps global key/value settings in SystemSetting rows and syncs them with a Properties object.
 * Reading returns all rows sorted by key. Saving treats the given properties as the complete set:
 * rows whose key is gone are deleted, changed values are updated, and new keys are inserted.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import optimus.webframework.core.utils.StringUtils;
import optimus.webframework.security.model.SystemSetting;
import optimus.webframework.security.repository.SystemSettingsDAO;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SystemSettingsDAOImpl implements SystemSettingsDAO {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public Properties getSettings() {
		Session session = sessionFactory.getCurrentSession();
		return getSettings(session);
	}

	private Properties getSettings(Session session) {

		@SuppressWarnings("unchecked")
		List<SystemSetting> settings = session.createCriteria(SystemSetting.class)
				// order
				.addOrder(Order.asc("key"))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		Properties properties = new Properties();
		for (SystemSetting setting : settings) {
			properties.setProperty(setting.getKey(), setting.getValue());
		}

		return properties;
	}

	@Override
	public void saveSettings(Properties settings) {
		Session session = sessionFactory.getCurrentSession();
		saveSettings(session, settings);
	}

	private void saveSettings(Session session, Properties settings) {

		// Null counts as an empty set, so saving null deletes every stored setting.
		if (settings == null) {
			settings = new Properties();
		}

		@SuppressWarnings("unchecked")
		List<SystemSetting> oldSettings = session.createCriteria(SystemSetting.class)
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		// Collects the keys already in the table; the second loop uses them to find which incoming
		// keys need an insert.
		List<String> oldKeys = new ArrayList<String>();
		for (SystemSetting setting : oldSettings) {

			String key = setting.getKey();
			oldKeys.add(key);

			if (!settings.containsKey(key)) {
				session.delete(setting);
				continue;
			}

			String value = settings.getProperty(key);
			// A value equal to the stored one, as judged by StringUtils.equals, issues no update.
			if (!StringUtils.equals(value, setting.getValue())) {
				setting.setValue(value);
				session.update(setting);
			}
		}

		List<String> newKeys = new ArrayList<String>(settings.stringPropertyNames());
		for (String key : newKeys) {

			// Only keys not yet in the table are inserted, since existing ones were handled in the
			// first loop.
			if (!oldKeys.contains(key)) {

				SystemSetting setting = new SystemSetting();
				setting.setKey(key);
				setting.setValue(settings.getProperty(key));
				session.save(setting);
			}
		}
	}
}
