/*
 * Runs the application with CSRF protection switched on and walks one user through sign-in, a
 * password change and logout. It checks that each page carries a token and that posts without one
 * are refused. Each token is scraped from the page HTML and sent back as a form field or an
 * X-CSRF-TOKEN header.
 */
package optimus.webframework.security.web;

import static optimus.webframework.security.web.Browser.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import optimus.webframework.security.service.UserPasswordService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "security.enable-csrf=true")
class CsrfTest extends WebTestSupport {

	/**
	 * Matches the token in a hidden input's value or in a meta tag's content attribute.
	 */
	private static final Pattern TOKEN = Pattern.compile("name=\"_csrf\" (?:value|content)=\"([^\"]+)\"");

	@Autowired
	private UserPasswordService userPasswordService;

	private static String token(String page) {
		Matcher matcher = TOKEN.matcher(page);
		assertTrue(matcher.find(), page);
		return matcher.group(1);
	}

	@Test
	void theViewsCarryTheTokenAndWork() {
		String tenantId = newTenant();
		newUser(tenantId, "alice", "secret");
		userPasswordService.expirePassword(tenantId, "alice");
		Browser browser = browser();
		String token = token(browser.get("/login").body());
		// The same credentials without the token get 403.
		assertEquals(403, browser.post("/login", "tenantId", tenantId, "username", "alice", "password", "secret").statusCode());
		assertEquals("/", browser.signIn(tenantId, "alice", "secret", "_csrf", token));

		token = token(browser.get("/passwordExpired").body());
		String json = "{\"tenantId\":\"" + tenantId + "\",\"username\":\"alice\",\"oldPassword\":\"secret\",\"newPassword\":\"better\",\"matchPassword\":\"better\"}";
		// Without a token, an ajax-style request gets 401 and a plain JSON post gets 403; the
		// token from the expired-password page is then accepted in the header.
		assertEquals(401, browser.postJson("/changePassword", json, "X-Requested-With", "XMLHttpRequest").statusCode());
		assertEquals(403, browser.postJson("/changePassword", json).statusCode());
		assertTrue(browser.postJson("/changePassword", json, "X-CSRF-TOKEN", token).body().contains("Password changed successfully."));
		token(browser.get("/userProfile").body());
		// Logout also needs the token, and with it redirects to the login page.
		assertEquals("/login?logout", location(browser.post("/logout", "_csrf", token)));
	}
}
