/*
 * Covers form sign-in and sign-out of the built-in sysadm account of the default tenant and the
 * messages for a wrong password, an unknown tenant and an empty user name. Also checks the generic
 * error shown when tenant settings can't be read, and that request-parameter sign-in stays off
 * without its property.
 */
package optimus.webframework.security.web;

import static optimus.webframework.security.web.Browser.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SignInTest extends WebTestSupport {

	@Test
	void signsInWithTheRightPasswordAndOut() {
		Browser browser = browser();
		// The login form offers default as the preset tenant.
		assertTrue(browser.get("/login").body().contains("name=\"tenantId\" value=\"default\""));
		assertEquals("/", browser.signIn("default", "sysadm", "sysadm"));
		assertTrue(browser.get("/").body().contains("<span>sysadm</span>"));
		// sysadm belongs to the sysadms group in exactly one membership row.
		assertEquals(1, jdbc.queryForObject("select count(*) from OWF_GROUP_MEMBERS where GRM_TENANTID = 'default'"
				+ " and GRM_GROUPNAME = 'sysadms' and GRM_USERNAME = 'sysadm'", Integer.class));

		assertEquals("/login?logout", location(browser.get("/logout")));
		assertTrue(browser.get("/login?logout").body().contains("You have been logged out successfully."));
		// After logout the session no longer grants access.
		assertEquals("/login", location(browser.get("/")));
	}

	@Test
	void refusesAWrongPasswordAnUnknownTenantAndAnEmptyUsername() {
		Browser browser = browser();
		assertEquals("/login?error", browser.signIn("default", "sysadm", "wrong"));
		assertEquals("Invalid username or password. Please try again.", loginError(browser));
		assertEquals("/login?error", browser.signIn("nosuchtenant", "sysadm", "sysadm"));
		assertEquals("Invalid tenant ID. Please try again.", loginError(browser));
		assertEquals("/login?error", browser.signIn("default", "", "sysadm"));
		assertEquals("Invalid username or password. Please try again.", loginError(browser));
		// the message is shown once
		assertEquals("Your login attempt was not successful. Please try again.", error(browser.get("/login?error")));
		assertEquals("/login", location(browser.get("/")));
	}

	@Test
	void showsNoStackTraceWhenTheSettingsCannotBeRead() {
		Browser browser = browser();
		// Renaming the settings table makes reading the tenant settings fail during sign-in. The
		// finally block restores the table even if the assertion fails, so later tests still find
		// it.
		jdbc.execute("rename table OWF_TENANT_SETTINGS to OWF_TENANT_SETTINGS_AWAY");
		try {
			assertEquals("/login?error", browser.signIn("default", "sysadm", "sysadm"));
		} finally {
			jdbc.execute("rename table OWF_TENANT_SETTINGS_AWAY to OWF_TENANT_SETTINGS");
		}
		HttpResponse<String> page = browser.get("/login?error");
		assertEquals("Unexpected error. Please contact your administrator.", error(page));
		// The page shows a generic message and no exception text.
		assertFalse(page.body().contains("Exception"));
	}

	@Test
	void ignoresSignInParametersWhileTheSettingIsOff() {
		Browser browser = browser();
		// No property here turns on parameter sign-in, so the credentials are ignored and the
		// request is sent to the login page.
		assertEquals("/login", location(browser.get("/userProfile?tenantId=default&username=sysadm&password=sysadm")));
	}
}
