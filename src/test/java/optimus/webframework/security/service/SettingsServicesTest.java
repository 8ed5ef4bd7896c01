/*
 * Integration tests for the settings, password, login-attempt and remember-me services, each run
 * on a fresh tenant. They check that default security settings are written on first read. They
 * also check that saving security settings recalculates account locks and password expiry for
 * existing users, and that a save replaces the stored key set instead of merging into it. Password
 * history, expiry flags and token deletion are covered through the same services.
 */
package optimus.webframework.security.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.model.RememberMeToken;
import optimus.webframework.security.model.User;
import optimus.webframework.security.password.PasswordEncoder;
import optimus.webframework.security.rememberme.RememberMeTokenRepository;
import optimus.webframework.security.web.WebTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class SettingsServicesTest extends WebTestSupport {

	/**
	 * Milliseconds in a day, used to turn expiry timestamps into whole days.
	 */
	private static final long DAY = 86400000L;

	@Autowired
	private SystemSettingsService systemSettingsService;

	@Autowired
	private TenantSettingsService tenantSettingsService;

	@Autowired
	private UserSettingsService userSettingsService;

	@Autowired
	private UserPasswordService userPasswordService;

	@Autowired
	private LoginAttemptService loginAttemptService;

	@Autowired
	private RememberMeTokenRepository rememberMeTokenRepository;

	/**
	 * Records times failed logins for the user, one service call each.
	 */
	private void fail(String tenantId, String username, int times) {
		for (int i = 0; i < times; i++) {
			loginAttemptService.increaseFailedAttempts(tenantId, username, 100);
		}
	}

	/**
	 * Reads the lock flag fresh from the service on every call, because saving settings changes it
	 * in the database.
	 */
	private boolean locked(String tenantId, String username) {
		return userService.get(tenantId, username, false).isAccountLocked();
	}

	@Test
	void writesDefaultSecuritySettingsOnFirstRead() {
		String tenantId = newTenant();
		// A new tenant has no settings rows until the first read writes the defaults.
		assertEquals(0, rows("OWF_TENANT_SETTINGS", "TNS_TENANTID", tenantId));
		SecuritySettings settings = settings(tenantId);
		assertFalse(settings.isLoginLimited());
		assertEquals("false", tenantSettingsService.getSettings(tenantId).getProperty("security.login.limited"));
	}

	@Test
	void recalculatesLocksWhenTheMaximumOfAttemptsChanges() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "secret");
		newUser(tenantId, "bob", "secret");
		limitLogins(tenantId, true, 5, 0);
		fail(tenantId, "alice", 2);
		fail(tenantId, "bob", 4);

		// Lowering the maximum to 3 locks bob, whose 4 failures reach it, but not alice with 2.
		limitLogins(tenantId, true, 3, 0);
		assertFalse(locked(tenantId, "alice"));
		assertTrue(locked(tenantId, "bob"));

		// At 4 bob stays locked, and at 5 he is unlocked again, so the lock is recalculated from
		// the stored count on every save rather than kept once set.
		limitLogins(tenantId, true, 4, 0);
		assertTrue(locked(tenantId, "bob"));
		limitLogins(tenantId, true, 5, 0);
		assertFalse(locked(tenantId, "bob"));

		limitLogins(tenantId, true, 4, 0);
		assertTrue(locked(tenantId, "bob"));
		// Turning the limit off unlocks the account and resets its failure count to zero.
		limitLogins(tenantId, false, 4, 0);
		assertFalse(locked(tenantId, "bob"));
		assertEquals(0, loginAttemptService.getFailedAttempts(tenantId, "bob"));
	}

	@Test
	void recalculatesPasswordExpiryWhenTheValidityPeriodChanges() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "secret");
		SecuritySettings settings = settings(tenantId);
		settings.getPasswordPolicy().setEnabled(true);
		settings.getPasswordPolicy().setValidityPeriod(30);
		securitySettingsService.saveSettings(tenantId, settings);
		long expiry = userService.get(tenantId, "alice", false).getPasswordExpireAt().getTime();
		// The expiry is about 30 days from now; rounding to whole days absorbs the time the save
		// takes.
		assertEquals(30, Math.round((expiry - System.currentTimeMillis()) / (double) DAY));

		settings.getPasswordPolicy().setValidityPeriod(40);
		securitySettingsService.saveSettings(tenantId, settings);
		// Raising the period to 40 moves the existing expiry 10 days later, measured from the old
		// expiry rather than from now.
		assertEquals(10, Math.round((userService.get(tenantId, "alice", false).getPasswordExpireAt().getTime() - expiry) / (double) DAY));

		settings.getPasswordPolicy().setEnabled(false);
		securitySettingsService.saveSettings(tenantId, settings);
		assertNull(userService.get(tenantId, "alice", false).getPasswordExpireAt());
	}

	/**
	 * Builds Properties from alternating name and value arguments, so it expects an even count.
	 */
	private static Properties properties(String... pairs) {
		Properties properties = new Properties();
		for (int i = 0; i < pairs.length; i += 2) {
			properties.setProperty(pairs[i], pairs[i + 1]);
		}
		return properties;
	}

	@Test
	void savesSettingsAndDeletesTheKeysLeftOut() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "secret");
		// System settings are shared by all tenants, so the test removes its own keys again at the
		// end.
		Properties system = systemSettingsService.getSettings();
		system.setProperty("test.a", "1");
		systemSettingsService.saveSettings(system);
		system.remove("test.a");
		system.setProperty("test.b", "2");
		systemSettingsService.saveSettings(system);
		// test.a is gone although it was only left out of the second save, so saving deletes every
		// key not passed in.
		assertNull(systemSettingsService.getSettings().getProperty("test.a"));
		assertEquals("2", systemSettingsService.getSettings().getProperty("test.b"));
		system.remove("test.b");
		systemSettingsService.saveSettings(system);

		tenantSettingsService.saveSettings(tenantId, properties("a", "1", "b", "2"));
		tenantSettingsService.saveSettings(tenantId, properties("b", "3", "c", "4"));
		// a is dropped, b overwritten with 3 and c added, so the result equals exactly the second
		// set.
		assertEquals(properties("b", "3", "c", "4"), tenantSettingsService.getSettings(tenantId));

		userSettingsService.saveSettings(tenantId, "alice", properties("a", "1", "b", "2"));
		userSettingsService.saveSettings(tenantId, "alice", properties("b", "3"));
		assertEquals(properties("b", "3"), userSettingsService.getSettings(tenantId, "alice"));
	}

	@Test
	void expiresAndChangesPasswords() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "first");
		newUser(tenantId, "bob", "secret");
		userPasswordService.expirePassword(tenantId, "bob");
		assertTrue(userService.get(tenantId, "bob", false).isPasswordExpired());
		assertFalse(userService.get(tenantId, "alice", false).isPasswordExpired());
		userPasswordService.expireAllPasswords(tenantId);
		assertTrue(userService.get(tenantId, "alice", false).isPasswordExpired());

		// After both changes the expired flag is cleared, and with 5 as the last argument an
		// expiry date is set.
		userPasswordService.changePassword(tenantId, "alice", "second", 0);
		userPasswordService.changePassword(tenantId, "alice", "third", 5);
		User alice = userService.get(tenantId, "alice", false);
		assertFalse(alice.isPasswordExpired());
		assertNotNull(alice.getPasswordExpireAt());
		// History comes back newest first and includes the current password, so three entries are
		// third, second and first; the count argument caps the list.
		List<String> recent = userPasswordService.getPasswords(tenantId, "alice", 3);
		PasswordEncoder encoder = new PasswordEncoder();
		assertEquals(3, recent.size());
		for (int i = 0; i < 3; i++) {
			assertTrue(encoder.matches(Arrays.asList("third", "second", "first").get(i), recent.get(i)));
		}
		assertEquals(2, userPasswordService.getPasswords(tenantId, "alice", 2).size());
	}

	@Test
	void deletesAUsersRememberMeTokens() {
		String tenantId = newTenant();
		// The series carry the tenant id so they are unique to this test.
		for (String series : new String[] { "s1-" + tenantId, "s2-" + tenantId }) {
			RememberMeToken token = new RememberMeToken();
			token.setSeries(series);
			token.setToken("token");
			token.setTenantId(tenantId);
			token.setUsername("alice");
			token.setLastUsed(new Date());
			rememberMeTokenRepository.createToken(token);
		}
		// One call removes every token of the user.
		rememberMeTokenRepository.deleteTokens(tenantId, "alice");
		assertNull(rememberMeTokenRepository.getToken("s1-" + tenantId));
		assertNull(rememberMeTokenRepository.getToken("s2-" + tenantId));
	}
}
