/*
 * Checks the rules applied at sign-in and password change: lockout after repeated failures and its
 * expiry, refusals for disabled or expired accounts and disabled tenants, the authorities built
 * from a user and its groups, and the password policy. Most tests use the web login through
 * signInError, which asserts the failure redirect and returns the message that loginError reads.
 * One test calls TenantUserAuthenticationProvider directly to inspect the Authentication it
 * returns. Lock times and expiry dates are set by SQL to stand for elapsed time.
 */
package optimus.webframework.security.web;

import static optimus.webframework.security.web.Browser.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;
import java.util.stream.Collectors;

import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.core.TenantUser;
import optimus.webframework.security.core.auth.TenantUserAuthenticationProvider;
import optimus.webframework.security.core.web.auth.TenantUsernamePasswordAuthenticationToken;
import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.model.User;
import optimus.webframework.security.password.PasswordEncoder;
import optimus.webframework.security.service.GroupService;
import optimus.webframework.security.service.LoginAttemptService;
import optimus.webframework.security.service.UserPasswordService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

class SignInRulesTest extends WebTestSupport {

	private static final String BAD = "Invalid username or password. Please try again.";

	@Autowired
	private LoginAttemptService loginAttemptService;

	@Autowired
	private UserPasswordService userPasswordService;

	@Autowired
	private GroupService groupService;

	@Autowired
	private TenantUserAuthenticationProvider provider;

	/**
	 * Uses a fresh browser each time, so failures are counted only by the stored attempt counter
	 * and not by a browser session.
	 */
	private String signInError(String tenantId, String username, String password) {
		Browser browser = browser();
		assertEquals("/login?error", browser.signIn(tenantId, username, password));
		return loginError(browser);
	}

	@Test
	void locksTheAccountAtTheMaximumOfFailedAttempts() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "secret");
		limitLogins(tenantId, true, 3, 0);

		assertEquals(BAD, signInError(tenantId, "alice", "wrong"));
		assertEquals(BAD, signInError(tenantId, "alice", "wrong"));
		// With a limit of three, the third wrong password itself locks the account and says so,
		// and after that even the right password is refused.
		assertEquals("Your account has been locked. Please contact your administrator.", signInError(tenantId, "alice", "wrong"));
		assertEquals("Your account is locked. Please contact your administrator.", signInError(tenantId, "alice", "secret"));
	}

	@Test
	void unlocksAfterTheLockPeriodAndResetsTheCount() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "secret");
		limitLogins(tenantId, true, 2, 5);
		signInError(tenantId, "alice", "wrong");
		signInError(tenantId, "alice", "wrong");
		assertEquals("Your account is locked. Please contact your administrator.", signInError(tenantId, "alice", "secret"));

		// Sets the lock time 6 minutes (6 × 60,000 ms) back, past the lock period of 5 given
		// above. The next right password then unlocks the account and sets the failure count to
		// zero.
		jdbc.update("update OWF_USERS set USR_ACCOUNT_LOCKED_AT = ? where USR_TENANTID = ?",
				new Date(System.currentTimeMillis() - 6 * 60000), tenantId);
		assertEquals("/", browser().signIn(tenantId, "alice", "secret"));
		assertEquals(0, loginAttemptService.getFailedAttempts(tenantId, "alice"));
		assertFalse(userService.get(tenantId, "alice", false).isAccountLocked());
	}

	@Test
	void aRightPasswordBeforeTheLimitResetsTheCount() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "secret");
		limitLogins(tenantId, true, 3, 0);
		signInError(tenantId, "alice", "wrong");
		signInError(tenantId, "alice", "wrong");
		// A success after two of the three allowed failures resets the count, so the next failure
		// counts as 1 again instead of locking.
		assertEquals("/", browser().signIn(tenantId, "alice", "secret"));
		assertEquals(0, loginAttemptService.getFailedAttempts(tenantId, "alice"));
		assertEquals(BAD, signInError(tenantId, "alice", "wrong"));
		assertEquals(1, loginAttemptService.getFailedAttempts(tenantId, "alice"));
	}

	@Test
	void refusesDisabledAndExpiredAccountsAndDisabledTenants() {
		String tenantId = newTenant();
		User bob = newUser(tenantId, "bob", "secret");
		bob.setAccountEnabled(false);
		userService.update(bob, false);
		assertEquals("Your account is disabled. Please contact your administrator.", signInError(tenantId, "bob", "secret"));

		newUser(tenantId, "carol", "secret");
		// Sets carol's expiry one second in the past.
		jdbc.update("update OWF_USERS set USR_ACCOUNT_EXPIRE_AT = ? where USR_USERNAME = 'carol' and USR_TENANTID = ?",
				new Date(System.currentTimeMillis() - 1000), tenantId);
		assertEquals("Your account is expired. Please contact your administrator.", signInError(tenantId, "carol", "secret"));

		newUser(tenantId, "dave", "secret");
		Tenant tenant = tenantService.get(tenantId);
		tenant.setEnabled(false);
		tenantService.update(tenant);
		// A user of a disabled tenant gets the same message as for an unknown tenant.
		assertEquals("Invalid tenant ID. Please try again.", signInError(tenantId, "dave", "secret"));
	}

	@Test
	void grantsTheUsersAndItsGroupsPermissions() {
		String tenantId = newTenant();
		Group group = new Group();
		group.setTenantId(tenantId);
		group.setGroupname("admins");
		group.setPermissions(Arrays.asList("ADMIN"));
		groupService.create(group);
		User alice = newUser(tenantId, "alice", "secret", "REPORTS_EDIT");
		alice.setGroups(Arrays.asList("admins"));
		userService.update(alice, false);

		jdbc.update("update OWF_USERS set USR_FULLNAME = null where USR_TENANTID = ?", tenantId);
		// Calls the provider without any web request, to read the principal and the authorities it
		// builds.
		Authentication authentication = provider.authenticate(new TenantUsernamePasswordAuthenticationToken(tenantId, "", "alice", "secret"));
		// without any name the user is shown by its user name
		assertEquals("alice", ((TenantUser) authentication.getPrincipal()).getDisplayName());
		Collection<? extends GrantedAuthority> authorities = authentication.getAuthorities();
		// The authorities combine the user's own REPORTS_EDIT, the group's ADMIN, and REPORTS,
		// which neither of them lists directly. They are compared as sorted sets, so order and
		// duplicates don't matter.
		assertEquals(new TreeSet<>(Arrays.asList("ADMIN", "REPORTS", "REPORTS_EDIT")),
				authorities.stream().map(GrantedAuthority::getAuthority).collect(Collectors.toCollection(TreeSet::new)));
	}

	@Test
	void sendsAUserWithAnExpiredPasswordToTheChangePage() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "secret");
		userPasswordService.expirePassword(tenantId, "alice");
		Browser browser = browser();
		// The sign-in itself succeeds, and only the next page request is redirected to the change
		// page, which shows the tenant and the user.
		assertEquals("/", browser.signIn(tenantId, "alice", "secret"));
		assertEquals("/passwordExpired", location(browser.get("/")));
		String page = browser.get("/passwordExpired").body();
		assertTrue(page.contains("Your password is expired, please enter a new password."));
		assertTrue(page.contains("<span>" + tenantId + "</span>") && page.contains("<span>alice</span>"));

		assertTrue(changePassword(browser, tenantId, "alice", "secret", "better1", "better1").contains("Password changed successfully."));
		// After the change no redirect is left.
		assertNull(location(browser.get("/")));
	}

	/**
	 * Builds the JSON with String.format and no escaping, so the arguments must not contain quotes
	 * or backslashes. Returns the response body for message checks.
	 */
	private static String changePassword(Browser browser, String tenantId, String username, String oldPassword,
			String newPassword, String matchPassword) {
		return browser.postJson("/changePassword", String.format("{\"tenantId\":\"%s\",\"username\":\"%s\",\"oldPassword\":\"%s\","
				+ "\"newPassword\":\"%s\",\"matchPassword\":\"%s\"}", tenantId, username, oldPassword, newPassword, matchPassword)).body();
	}

	@Test
	void changesThePasswordUnderThePolicy() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "first1");
		SecuritySettings settings = settings(tenantId);
		// The policy asks for at least one digit, bars the last two passwords and makes a password
		// valid for 30 days.
		settings.getPasswordPolicy().setEnabled(true);
		settings.getPasswordPolicy().setMinDigits(1);
		settings.getPasswordPolicy().setCheckPrevPasswords(2);
		settings.getPasswordPolicy().setValidityPeriod(30);
		securitySettingsService.saveSettings(tenantId, settings);
		Browser browser = browser();
		browser.signIn(tenantId, "alice", "first1");

		assertTrue(changePassword(browser, tenantId, "alice", "wrong", "second2", "second2").contains("The old password is not valid."));
		assertTrue(changePassword(browser, tenantId, "alice", "first1", "nodigits", "nodigits")
				.contains("must contain at least 1 numeric character"));
		assertTrue(changePassword(browser, tenantId, "alice", "first1", "second2", "other2")
				.contains("The confirmation password does not match the new password."));
		assertTrue(changePassword(browser, tenantId, "alice", "first1", "first1", "first1")
				.contains("must be different from the last 2 passwords"));
		// Changing the password of another tenant's account or of another user is refused with
		// 403.
		assertTrue(changePassword(browser, "default", "alice", "first1", "second2", "second2").contains("403 Forbidden"));
		assertTrue(changePassword(browser, tenantId, "sysadm", "first1", "second2", "second2").contains("403 Forbidden"));

		String oldHash = userService.get(tenantId, "alice", false).getPassword();
		assertTrue(changePassword(browser, tenantId, "alice", "first1", "second2", "second2").contains("Password changed successfully."));
		User alice = userService.get(tenantId, "alice", false);
		assertTrue(new PasswordEncoder().matches("second2", alice.getPassword()));
		// The replaced hash is archived as the tenant's single row in OWF_USER_PASSWORDS.
		assertEquals(oldHash, jdbc.queryForObject("select USP_PASSWORD from OWF_USER_PASSWORDS where USP_TENANTID = ?", String.class, tenantId));
		// Integer division truncates, so an expiry a few milliseconds short of 30 days gives 29,
		// and the check accepts 29 or 30.
		long days = (alice.getPasswordExpireAt().getTime() - System.currentTimeMillis()) / 86400000L;
		assertTrue(days >= 29 && days <= 30, "expires in " + days + " days");
		// the archived password counts in the history
		assertTrue(changePassword(browser, tenantId, "alice", "second2", "first1", "first1")
				.contains("must be different from the last 2 passwords"));
		assertNotEquals(null, alice.getPasswordExpireAt());
	}

	@Test
	void aPolicyWithoutValidityPeriodLeavesNoExpiry() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "first1");
		Browser browser = browser();
		browser.signIn(tenantId, "alice", "first1");
		assertTrue(changePassword(browser, tenantId, "alice", "first1", "second2", "second2").contains("Password changed successfully."));
		// With the tenant's default settings, a change leaves no expiry date.
		assertNull(userService.get(tenantId, "alice", false).getPasswordExpireAt());
	}
}
