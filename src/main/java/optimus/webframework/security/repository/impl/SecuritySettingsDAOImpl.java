/*
 * Loads and saves a tenant's security settings as key/value TenantSetting rows. When the settings
 * change, it brings existing User and LoginAttempt rows in line with the new login-limit and
 * password-validity rules. Reading a tenant with no stored rows writes back what SecuritySettings
 * produces from empty properties, so the first read seeds the table. Saving reads the old settings
 * first, upserts the new values, then compares old and new to choose the follow-up passes:
 * unlocking, relocking, clearing attempts, or clearing, shifting or setting password expiry dates.
 * Those bulk passes flush and clear the session every 100 changed rows.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.model.LoginAttempt;
import optimus.webframework.security.model.TenantSetting;
import optimus.webframework.security.model.TenantSettingPK;
import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserPK;
import optimus.webframework.security.password.PasswordPolicy;
import optimus.webframework.security.repository.SecuritySettingsDAO;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SecuritySettingsDAOImpl implements SecuritySettingsDAO {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public SecuritySettings getSecuritySettings(String tenantId) {
		Session session = sessionFactory.getCurrentSession();
		return getSecuritySettings(session, tenantId);
	}

	private SecuritySettings getSecuritySettings(Session session, String tenantId) {

		// Rows come back ordered by key and are copied into Properties. Because Properties is a
		// Hashtable, a null key or value would throw NullPointerException.
		Properties properties = getSettings(session, tenantId);
		SecuritySettings settings = new SecuritySettings(properties);

		// Only a tenant with no rows at all is seeded; a tenant missing just some keys keeps them
		// missing in the table.
		if (properties.isEmpty()) {
			saveSettings(session, tenantId, settings.toProperties());
		}

		return settings;
	}

	@Override
	public void saveSecuritySettings(String tenantId, SecuritySettings settings) {
		Session session = sessionFactory.getCurrentSession();
		saveSecuritySettings(session, tenantId, settings);
	}

	private void saveSecuritySettings(Session session, String tenantId, SecuritySettings settings) {

		// The old settings must be read before saveSettings writes, otherwise both sides of every
		// comparison below would hold the new values. For a tenant with no rows, this read also
		// seeds the rows that the next line overwrites.
		SecuritySettings oldSettings = getSecuritySettings(session, tenantId);

		saveSettings(session, tenantId, settings.toProperties());

		// unblock all accounts if login attempts limitation is removed

		if (oldSettings.isLoginLimited()) {

			if (!settings.isLoginLimited()) {
				unlockAllUsers(session, tenantId);
				resetUserAttempts(session, tenantId);

			} else {

				// recalculate user's locks if number of attempts changed

				int newValue = settings.getMaxLoginAttempts();
				int oldValue = oldSettings.getMaxLoginAttempts();
				if (newValue != oldValue) {

					if (newValue > oldValue) {
						// Raising the limit unlocks users whose count is below the new limit.
						// Raising 3 to 5 unlocks rows with 4 or fewer attempts.
						unlockUsersWithAttemptsLe(session, tenantId, newValue - 1);

					} else {
						// Lowering the limit, say from 5 to 3, locks every user whose row holds 3
						// or more attempts. Each lock is dated at that row's last modification.
						lockUsersWithAttemptsGe(session, tenantId, newValue, settings.getLockLoginPeriod());
					}
				}
			}
		}

		// unset expiration date if password validity period is removed

		PasswordPolicy newPolicy = settings.getPasswordPolicy();
		PasswordPolicy oldPolicy = oldSettings.getPasswordPolicy();

		// Expiry handling depends on whether a validity period existed before and exists now. If
		// it was removed, all dates are cleared. If it changed, dates shift by the difference. If
		// it was added, every user gets today plus the new period.
		if (oldPolicy.hasValidityPeriod()) {

			if (!newPolicy.hasValidityPeriod()) {
				resetExpiredPasswords(session, tenantId);

			} else {

				// recalculate expire dates if period changed

				int oldValidityPeriod = oldPolicy.getValidityPeriod();
				int newValidityPeriod = newPolicy.getValidityPeriod();
				if (oldValidityPeriod != newValidityPeriod) {
					recalcExpiredPasswords(session, tenantId, oldValidityPeriod, newValidityPeriod);
				}
			}

		} else {

			// set expire dates for users if validity period added

			if (newPolicy.hasValidityPeriod()) {
				expireAllPasswords(session, tenantId, newPolicy.getValidityPeriod());
			}
		}

	}

	private Properties getSettings(Session session, String tenantId) {

		@SuppressWarnings("unchecked")
		List<TenantSetting> settings = session.createCriteria(TenantSetting.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				// order
				.addOrder(Order.asc("key"))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		Properties properties = new Properties();
		for (TenantSetting setting : settings) {
			properties.setProperty(setting.getKey(), setting.getValue());
		}

		return properties;
	}

	/**
	 * Only upserts: keys absent from the given properties stay stored with their old values. Keys
	 * are written in sorted order so the statements come in the same sequence on every call.
	 */
	private void saveSettings(Session session, String tenantId, Properties properties) {

		if (tenantId == null) {
			return;
		}

		if (properties == null) {
			return;
		}

		List<String> keys = new ArrayList<String>(properties.stringPropertyNames());
		Collections.sort(keys);

		for (String key : keys) {
			String value = properties.getProperty(key);
			saveSetting(session, tenantId, key, value);
		}
	}

	/**
	 * Looks the row up by its composite tenant/key id. A miss creates the row, and a hit
	 * overwrites only the value.
	 */
	private void saveSetting(Session session, String tenantId, String key, String value) {

		TenantSettingPK id = new TenantSettingPK(tenantId, key);
		TenantSetting setting = session.get(TenantSetting.class, id);
		if (setting == null) {
			setting = new TenantSetting();
			setting.setTenantId(tenantId);
			setting.setKey(key);
			setting.setValue(value);
			session.save(setting);

		} else {
			setting.setValue(value);
			session.update(setting);
		}
	}

	/**
	 * Only users that currently hold a lock are loaded, so already-unlocked users cause no writes.
	 */
	private void unlockAllUsers(Session session, String tenantId) {

		@SuppressWarnings("unchecked")
		List<User> list = session.createCriteria(User.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.isNotNull("accountLockedAt"))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		int count = 0;
		for (User user : list) {
			user.setAccountLockedAt(null);
			session.update(user);

			// Every 100 updates, pending changes are flushed and the session is cleared, so it
			// does not keep every loaded entity of a large tenant in memory.
			if (++count % 100 == 0) {
				session.flush();
				session.clear();
			}
		}
	}

	/**
	 * Removing all attempt rows means each user's next failure starts a new count at 1.
	 */
	private void resetUserAttempts(Session session, String tenantId) {

		@SuppressWarnings("unchecked")
		List<LoginAttempt> list = session.createCriteria(LoginAttempt.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		int count = 0;
		for (LoginAttempt attempt : list) {
			session.delete(attempt);

			if (++count % 100 == 0) {
				session.flush();
				session.clear();
			}
		}
	}

	/**
	 * maxAttempts is inclusive here: rows with attempts at or below it get their user unlocked.
	 * Users are fetched by a UserPK built from the tenant and the row's username.
	 */
	private void unlockUsersWithAttemptsLe(Session session, String tenantId, int maxAttempts) {

		@SuppressWarnings("unchecked")
		List<LoginAttempt> list = session.createCriteria(LoginAttempt.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.le("attempts", maxAttempts))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		int count = 0;
		for (LoginAttempt attempt : list) {

			User user = session.get(User.class, new UserPK(tenantId, attempt.getUsername()));
			// Attempt rows without a matching user are skipped and do not count toward the batch
			// of 100.
			if (user != null) {

				user.setAccountLockedAt(null);
				session.update(user);

				if (++count % 100 == 0) {
					session.flush();
					session.clear();
				}
			}
		}
	}

	private void lockUsersWithAttemptsGe(Session session, String tenantId, int maxAttempts, int lockPeriod) {

		@SuppressWarnings("unchecked")
		List<LoginAttempt> list = session.createCriteria(LoginAttempt.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.ge("attempts", maxAttempts))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		int count = 0;
		for (LoginAttempt attempt : list) {

			User user = session.get(User.class, new UserPK(tenantId, attempt.getUsername()));
			if (user != null) {

				// The lock time comes from the attempt row, so the lock is dated at the user's
				// last recorded failure rather than now.
				user.setAccountLockedAt(attempt.getModifiedAt());
				session.update(user);

				if (++count % 100 == 0) {
					session.flush();
					session.clear();
				}
			}
		}
	}

	private void resetExpiredPasswords(Session session, String tenantId) {

		@SuppressWarnings("unchecked")
		List<User> list = session.createCriteria(User.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.isNotNull("passwordExpireAt"))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		int count = 0;
		for (User user : list) {
			user.setPasswordExpireAt(null);
			session.update(user);

			if (++count % 100 == 0) {
				session.flush();
				session.clear();
			}
		}
	}

	/**
	 * Every user of the tenant gets the same date, whether or not they already had one: now plus
	 * expirePeriod days, computed once before the loop. With a period of 90, all passwords expire
	 * 90 days after the save.
	 */
	private void expireAllPasswords(Session session, String tenantId, int expirePeriod) {

		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, expirePeriod);
		Date expireAt = calendar.getTime();

		@SuppressWarnings("unchecked")
		List<User> list = session.createCriteria(User.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		int count = 0;
		for (User user : list) {
			user.setPasswordExpireAt(expireAt);
			session.update(user);

			if (++count % 100 == 0) {
				session.flush();
				session.clear();
			}
		}
	}

	/**
	 * Shifts each expiry by the difference of the periods. Going from 90 to 60 days moves every
	 * expiry 30 days earlier.
	 */
	private void recalcExpiredPasswords(Session session, String tenantId, int oldValidityPeriod, int newValidityPeriod) {

		@SuppressWarnings("unchecked")
		List<User> list = session.createCriteria(User.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		int count = 0;
		// One Calendar is reused for all users; setTime resets it on each pass so no shift carries
		// over to the next user.
		Calendar calendar = Calendar.getInstance();
		for (User user : list) {

			Date expiredAt = user.getPasswordExpireAt();
			// A user without an expiry is treated as expiring now, so after a change from 60 to 90
			// days such a user expires 30 days from today.
			if (expiredAt == null) {
				expiredAt = new Date();
			}

			calendar.setTime(expiredAt);
			calendar.add(Calendar.DAY_OF_YEAR, newValidityPeriod - oldValidityPeriod);
			expiredAt = calendar.getTime();

			user.setPasswordExpireAt(expiredAt);
			session.update(user);

			if (++count % 100 == 0) {
				session.flush();
				session.clear();
			}
		}
	}
}
