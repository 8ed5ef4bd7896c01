/*
 * Covers the sign-in paths that the three properties on the class turn on: the rotating
 * remember-me cookie, plain credentials in request parameters, and credentials encrypted into a
 * single _e parameter. Each test makes a tenant with alice and password changes allowed, so the
 * change-password form shows whether a session came from a password sign-in. Token rows in
 * OWF_REMEMBER_ME_TOKENS are read and changed by SQL to check rotation, deletion and expiry.
 * encrypt builds _e values with the key from security.encrypted-parameter.key.
 */
package optimus.webframework.security.web;

import static optimus.webframework.security.web.Browser.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import optimus.webframework.security.config.SecuritySettings;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = { "security.enable-remember-me=true", "security.enable-request-parameter-authentication=true",
		"security.enable-encrypted-request-parameter-authentication=true" })
class RememberMeAndParameterSignInTest extends WebTestSupport {

	private static final String CHANGE_PASSWORD_FORM = "id=\"changePassword\"";

	@Value("${security.encrypted-parameter.key}")
	private String key;

	private String tenantWithPasswordChange() {
		String tenantId = newTenant();
		SecuritySettings settings = settings(tenantId);
		settings.setChangePasswordEnabled(true);
		securitySettingsService.saveSettings(tenantId, settings);
		newUser(tenantId, "alice", "secret");
		return tenantId;
	}

	// Its only state is the given cookie, so any sign-in this browser gets must come from that
	// cookie.
	private Browser withCookie(String cookie) {
		Browser browser = browser();
		browser.setCookie("remember-me", cookie);
		return browser;
	}

	@Test
	void remembersTheSignInInACookieThatChangesOnEveryUse() {
		String tenantId = tenantWithPasswordChange();
		Browser first = browser();
		assertTrue(first.get("/login").body().contains("name=\"remember-me\""));
		// The other tests send on and yes as the remember-me value and expect them to work too.
		assertEquals("/", first.signIn(tenantId, "alice", "secret", "remember-me", "true"));
		assertTrue(first.get("/userProfile").body().contains(CHANGE_PASSWORD_FORM));
		String cookie = first.cookie("remember-me");
		assertNotNull(cookie);
		// Each remembered sign-in stores one token row.
		assertEquals(1, rows("OWF_REMEMBER_ME_TOKENS", "RMT_TENANTID", tenantId));
		String token = jdbc.queryForObject("select RMT_TOKEN from OWF_REMEMBER_ME_TOKENS where RMT_TENANTID = ?", String.class, tenantId);

		Browser second = withCookie(cookie);
		String profile = second.get("/userProfile").body();
		assertTrue(profile.contains("<td>alice</td>"));
		// A session restored from the cookie does not offer the change-password form, unlike the
		// password sign-in above.
		assertFalse(profile.contains(CHANGE_PASSWORD_FORM));
		// Using the cookie replaces both the stored token and the cookie value.
		assertNotEquals(token, jdbc.queryForObject("select RMT_TOKEN from OWF_REMEMBER_ME_TOKENS where RMT_TENANTID = ?", String.class, tenantId));
		assertNotEquals(cookie, second.cookie("remember-me"));

		// the replaced cookie again: theft
		Browser thief = withCookie(cookie);
		// Presenting the replaced cookie is reported as theft and deletes all of the tenant's
		// tokens, and the next request goes to the login page.
		assertEquals("Remember-me cookie theft attack detected. Please login again.", error(thief.get("/userProfile")));
		assertEquals(0, rows("OWF_REMEMBER_ME_TOKENS", "RMT_TENANTID", tenantId));
		assertEquals("/login", location(thief.get("/userProfile")));
	}

	@Test
	void logoutDeletesTheTokenAndClearsTheCookie() {
		String tenantId = tenantWithPasswordChange();
		Browser browser = browser();
		browser.signIn(tenantId, "alice", "secret", "remember-me", "on");
		String cookie = browser.cookie("remember-me");
		assertEquals("/login?logout", location(browser.get("/logout")));
		assertEquals(0, rows("OWF_REMEMBER_ME_TOKENS", "RMT_TENANTID", tenantId));
		// Logout also removes the cookie from the browser, and the saved old value no longer signs
		// in.
		assertNull(browser.cookie("remember-me"));
		assertEquals("/login", location(withCookie(cookie).get("/userProfile")));
	}

	@Test
	void anExpiredTokenSignsNobodyIn() {
		String tenantId = tenantWithPasswordChange();
		Browser browser = browser();
		browser.signIn(tenantId, "alice", "secret", "remember-me", "yes");
		// Sets the last use 15 days back (15 × 86,400,000 ms), which the test expects to lie
		// beyond the token's validity.
		jdbc.update("update OWF_REMEMBER_ME_TOKENS set RMT_LAST_USED = ? where RMT_TENANTID = ?",
				new Date(System.currentTimeMillis() - 15L * 86400000L), tenantId);
		assertEquals("/login", location(withCookie(browser.cookie("remember-me")).get("/userProfile")));
	}

	@Test
	void signsInByRequestParameters() {
		String tenantId = tenantWithPasswordChange();
		Browser browser = browser();
		// The credential parameters are dropped from the redirect, while other parameters such as
		// x=1 are kept.
		assertEquals("/userProfile?x=1", location(browser.get("/userProfile?tenantId=" + tenantId + "&username=alice&password=secret&x=1")));
		assertTrue(browser.get("/userProfile?x=1").body().contains("<td>alice</td>"));

		Browser wrong = browser();
		assertEquals("/login?error", location(wrong.get("/userProfile?tenantId=" + tenantId + "&username=alice&password=bad")));
		assertEquals("Invalid username or password. Please try again.", loginError(wrong));
	}

	// AES-GCM with a random 12-byte IV and a 128-bit tag, keyed by the Base64-decoded property.
	// The result is the IV followed by the ciphertext and tag, in URL-safe Base64 so it fits in a
	// query string. A 50-byte query gives 12 + 50 + 16 = 78 bytes, which is 104 characters.
	private String encrypt(String query) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, iv));
		byte[] data = cipher.doFinal(query.getBytes(StandardCharsets.UTF_8));
		return Base64.getUrlEncoder().encodeToString(ByteBuffer.allocate(12 + data.length).put(iv).put(data).array());
	}

	@Test
	void signsInByAnEncryptedParameter() throws Exception {
		String tenantId = tenantWithPasswordChange();
		Browser browser = browser();
		String value = encrypt("tenantId=" + tenantId + "&username=alice&password=secret");
		// After decryption the _e parameter is left out of the redirect target.
		assertEquals("/userProfile", location(browser.get("/userProfile?_e=" + value)));
		assertTrue(browser.get("/userProfile").body().contains("<td>alice</td>"));

		// Three malformed values, each of which must give the encrypted-parameter error. The first
		// is the real value with its last four characters replaced, which alters the tag bytes.
		// The second is AAAA, which decodes to 3 bytes, fewer than the 12-byte IV. The third is
		// not valid Base64.
		for (String bad : new String[] { value.substring(0, value.length() - 4) + "AAAA", "AAAA", "not%21base64" }) {
			Browser other = browser();
			assertEquals("/login?error", location(other.get("/userProfile?_e=" + bad)));
			assertEquals("Invalid encrypted parameters. Please try again.", loginError(other));
		}
	}
}
