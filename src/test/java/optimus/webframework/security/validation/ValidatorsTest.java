/*
 * Unit tests for the Spring validators of groups, user data and security settings, for the HTML
 * rendering of a password policy, and for the text encryptor from SecurityUtils. Each validator
 * runs against a BeanPropertyBindingResult, and the tests compare the ordered list of field error
 * codes, so both which rules fire and the order they fire in matter.
 */
package optimus.webframework.security.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.UserData;
import optimus.webframework.security.password.PasswordPolicy;
import optimus.webframework.security.utils.SecurityUtils;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;

class ValidatorsTest {

	/**
	 * Collects only the error codes, in the order the validator rejected the fields; no messages
	 * are resolved.
	 */
	private static List<String> errors(Validator validator, Object target) {
		BeanPropertyBindingResult result = new BeanPropertyBindingResult(target, "target");
		validator.validate(target, result);
		return result.getFieldErrors().stream().map(FieldError::getCode).collect(Collectors.toList());
	}

	private static String repeat(int length) {
		return "x".repeat(length);
	}

	@Test
	void rejectsAGroupWithoutNameOrWithTooLongFields() {
		Group group = new Group();
		// A new group with no name reports only the notEmpty code.
		assertEquals(Arrays.asList("security.group.groupname.notEmpty"), errors(new GroupValidator(), group));
		group.setGroupname(repeat(61));
		group.setDescription(repeat(256));
		// Both over-long fields are reported in one pass, name before description.
		assertEquals(Arrays.asList("security.group.groupname.tooLong", "security.group.descrption.tooLong"), errors(new GroupValidator(), group));
		group.setGroupname("editors");
		group.setDescription(null);
		assertEquals(Arrays.asList(), errors(new GroupValidator(), group));
	}

	@Test
	void rejectsUserDataAgainstThePolicyUnlessBypassed() {
		PasswordPolicy policy = new PasswordPolicy();
		policy.setEnabled(true);
		policy.setMinDigits(1);
		UserData user = new UserData();
		user.setUsername("alice");
		user.setEmail(repeat(256));
		user.setChangePassword(true);
		user.setNewPassword("nodigits");
		user.setMatchPassword("other");
		// Only minDigits is set on the policy, so "nodigits" fails the policy, and "other" differs
		// from the new password, giving a separate match error.
		UserDataValidator validator = new UserDataValidator(null, policy);
		assertEquals(Arrays.asList("security.user.email.tooLong", "security.user.newPassword.invalid", "security.user.matchPassword.invalid"),
				errors(validator, user));
		// The bypass skips the policy check, but the two entries must still match.
		user.setBypassPasswordPolicy(true);
		user.setEmail(null);
		assertEquals(Arrays.asList("security.user.matchPassword.invalid"), errors(validator, user));
		user.setChangePassword(false);
		user.setUsername("");
		// With changePassword false neither password is checked, leaving only the empty username.
		assertEquals(Arrays.asList("security.user.username.notEmpty"), errors(validator, user));
	}

	@Test
	void rejectsSecuritySettingsBeyondTheirLimits() {
		SecuritySettings settings = new SecuritySettings(new java.util.Properties());
		settings.setLoginLimited(true);
		settings.setMaxLoginAttempts(101);
		settings.setLockLoginPeriod(100000);
		// 101 attempts and a 100000 lock period each exceed their limit and report their own code.
		assertEquals(Arrays.asList("security.settings.login.maxAttempts.maxExceeded", "security.settings.login.lockPeriod.maxExceeded"),
				errors(new SecuritySettingsValidator(), settings));

		settings.setLoginLimited(false);
		PasswordPolicy policy = settings.getPasswordPolicy();
		policy.setEnabled(true);
		policy.setMaxLength(8);
		policy.setMinDigits(3);
		policy.setMinSpecialChars(3);
		policy.setMinLowercaseChars(3);
		// Three classes of at least 3 characters need 9 characters, more than the maximum length
		// of 8, so the sum check fires.
		assertEquals(Arrays.asList("security.settings.passwordPolicy.sumCharacterClasses.greaterMax"), errors(new SecuritySettingsValidator(), settings));
		policy.setMinLength(9);
		// Once minLength exceeds maxLength only that code is reported, and the sum code no longer
		// appears.
		assertEquals(Arrays.asList("security.settings.passwordPolicy.minLength.greaterMax"), errors(new SecuritySettingsValidator(), settings));
		policy.setEnabled(false);
		// With the policy disabled its rules are not validated at all.
		assertEquals(Arrays.asList(), errors(new SecuritySettingsValidator(), settings));
	}

	@Test
	void describesTheEnabledPolicyRulesAsHtml() {
		PasswordPolicy policy = new PasswordPolicy();
		// A disabled policy renders as an empty string.
		assertEquals("", policy.toHtml(new StaticMessageSource()));
		policy.setEnabled(true);
		policy.setMinLength(8);
		policy.setMinDigits(2);
		policy.setUsernameAllowed(false);
		// A StaticMessageSource with no messages is used, yet the text appears, along with a 60
		// character maximum and a one-password history that were never set here, so these come
		// from the policy's defaults.
		assertEquals("The password<br><ul><li>must be at least 8 characters long</li><li>can not be longer than 60 characters</li>"
				+ "<li>must contain at least 2 numeric characters</li><li>must not contain the username</li>"
				+ "<li>must be different from the last password</li></ul>", policy.toHtml(new StaticMessageSource()));
	}

	@Test
	void encryptsTextThroughTheCryptoLibrary() {
		// The encryptor reads its key from the crypto.key system property, which the finally block
		// clears so other tests do not see it.
		System.setProperty("crypto.key", "MDEyMzQ1Njc4OWFiY2RlZg==");
		try {
			TextEncryptor encryptor = SecurityUtils.standardTextEncryptor();
			String encrypted = encryptor.encrypt("secret text");
			assertNotEquals("secret text", encrypted);
			assertEquals("secret text", encryptor.decrypt(encrypted));
			// Replacing the tail of the ciphertext must make decryption throw rather than return
			// altered text.
			assertThrows(RuntimeException.class, () -> encryptor.decrypt(encrypted.substring(0, 20) + "AAAA"));
		} finally {
			System.clearProperty("crypto.key");
		}
	}
}
