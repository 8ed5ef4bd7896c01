/*
 * Tests PasswordValidator against a fixed policy built from property keys. They check that a
 * compliant password passes, that each broken rule yields its own message, and that a disabled
 * policy passes everything. Every case goes through check, which builds a fresh validator and
 * encoder and supplies three encoded earlier passwords, so the policy's history depth alone
 * decides how many of them are compared.
 */
package optimus.webframework.security.password;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class PasswordValidatorTest {

	/**
	 * Builds the policy every case uses: length 8 to 12, at least one character of each class, no
	 * username, no whitespace and a history depth of two; only the enabled flag varies between
	 * callers.
	 */
	private static Properties policy(boolean enabled) {
		Properties properties = new Properties();
		properties.setProperty("security.password.policy.enabled", Boolean.toString(enabled));
		properties.setProperty("security.password.policy.minLength", "8");
		properties.setProperty("security.password.policy.maxLength", "12");
		properties.setProperty("security.password.policy.minDigits", "1");
		properties.setProperty("security.password.policy.minSpecialChars", "1");
		properties.setProperty("security.password.policy.minLowercaseChars", "1");
		properties.setProperty("security.password.policy.minUppercaseChars", "1");
		properties.setProperty("security.password.policy.usernameAllowed", "false");
		properties.setProperty("security.password.policy.whitespaceAllowed", "false");
		properties.setProperty("security.password.policy.checkPrevPasswords", "2");
		return properties;
	}

	/**
	 * Returns null when the password passes and the validator's message otherwise, so a single
	 * assertEquals covers either outcome; the username is always "alice".
	 */
	private static String check(Properties policy, String password) {
		PasswordEncoder encoder = new PasswordEncoder();
		ValidationResult result = new PasswordValidator(policy).validate("alice", password,
				Arrays.asList(encoder.encode("Old#pass1"), encoder.encode("Older#pw2"), encoder.encode("Oldest#p3")));
		return result.isValid() ? null : result.getMessage();
	}

	@Test
	void acceptsAPasswordThatMeetsEveryRule() {
		assertEquals(null, check(policy(true), "Good#pass1"));
	}

	@Test
	void rejectsEachBrokenRuleWithItsMessage() {
		Properties policy = policy(true);
		// Each sample breaks exactly one rule, so the message shows which check fired; for example
		// "G#d1a" has 5 characters against the minimum of 8, and "Good#pass1234" has 13 against
		// the maximum of 12.
		assertEquals("The password must be at least 8 character(s) long.", check(policy, "G#d1a"));
		assertEquals("The password can not be longer than 12 character(s).", check(policy, "Good#pass1234"));
		assertEquals("The password must contain at least 1 numeric character(s).", check(policy, "Good#passx"));
		assertEquals("The password must contain at least 1 special character(s).", check(policy, "Goodpass12"));
		assertEquals("The password must contain at least 1 lowercase character(s).", check(policy, "GOOD#PASS1"));
		assertEquals("The password must contain at least 1 uppercase character(s).", check(policy, "good#pass1"));
		assertEquals("The password must not contain the username.", check(policy, "Ab1#alice"));
		assertEquals("The password must not contain any whitespace characters.", check(policy, "Good pass1"));
		// "Older#pw2" is the second history entry, within the depth of two, so it is refused,
		// while the third entry below is not compared.
		assertEquals("The password must be different from the last 2 passwords.", check(policy, "Older#pw2"));
		// only the last two passwords count
		assertEquals(null, check(policy, "Oldest#p3"));
	}

	@Test
	void aDisabledPolicyAcceptsAnything() {
		// The username itself as password and a null history both pass without error once the
		// enabled flag is false.
		assertTrue(new PasswordValidator(policy(false)).validate("alice", "alice", null).isValid());
	}
}
