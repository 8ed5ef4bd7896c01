/*
 * Checks security settings against upper bounds before they are used. The two login-limit values
 * are checked only when login limiting is on, and both can be rejected in the same pass. The
 * password policy is then checked by a private overload that returns at the first failing rule. It
 * therefore adds at most one error, and each later rule may assume the earlier ones passed.
 */
package optimus.webframework.security.validation;

import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.password.PasswordPolicy;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class SecuritySettingsValidator implements Validator {
	/**
	 * Identity comparison, so a subclass of SecuritySettings is not accepted.
	 */
	public boolean supports(Class<?> clazz) {
		return clazz == SecuritySettings.class;
	}

	public void validate(Object target, Errors errors) {
		// The cast throws ClassCastException for any other type, so callers are expected to check
		// supports first.
		SecuritySettings settings = (SecuritySettings) target;

		if (settings.isLoginLimited()) {
			int maxLoginAttempts = settings.getMaxLoginAttempts();
			if (maxLoginAttempts > 100) {
				errors.rejectValue("maxLoginAttempts", "security.settings.login.maxAttempts.maxExceeded", "The maximum number of login attempts cannot be greater than 100.");
			}
			int lockLoginPeriod = settings.getLockLoginPeriod();
			if (lockLoginPeriod > 99999) {
				errors.rejectValue("lockLoginPeriod", "security.settings.login.lockPeriod.maxExceeded", "The maximum lock account period cannot be greater than 99999 minutes.");
			}
		}

		// Resolves to the private PasswordPolicy overload below, whose errors use nested paths
		// such as passwordPolicy.minLength.
		validate(settings.getPasswordPolicy(), errors);
	}

	private void validate(PasswordPolicy policy, Errors errors) {
		// A missing or disabled policy needs no checks, so no password errors are added for it.
		if (policy == null || !policy.isEnabled()) {
			return;
		}

		int validityPeriod = policy.getValidityPeriod();
		if (validityPeriod > 99999) {
			errors.rejectValue("passwordPolicy.validityPeriod", "security.settings.passwordPolicy.validityPeriod.maxExceeded", "The password expiration period cannot be longer than 99999 days.");
			return;
		}

		int checkPrevPassword = policy.getCheckPrevPasswords();
		if (checkPrevPassword > 100) {
			errors.rejectValue("passwordPolicy.checkPrevPasswords", "security.settings.passwordPolicy.checkPrevPasswords.maxExceeded", "The password history check cannot be longer than 100 passwords.");
			return;
		}

		int minLength = policy.getMinLength();
		int maxLength = policy.getMaxLength();
		// Both length bounds are capped before they are compared, so the min/max check below sees
		// only values within the cap.
		if (minLength > PasswordPolicy.MAX_PASSWORD_LENGTH) {
			errors.rejectValue("passwordPolicy.minLength", "security.settings.passwordPolicy.maxLength.exceeded", "The password cannot be longer than 60 characters.");
			return;
		}
		if (maxLength > PasswordPolicy.MAX_PASSWORD_LENGTH) {
			errors.rejectValue("passwordPolicy.maxLength", "security.settings.passwordPolicy.maxLength.exceeded", "The password cannot be longer than 60 characters.");
			return;
		}

		if (minLength > maxLength) {
			errors.rejectValue("passwordPolicy.minLength", "security.settings.passwordPolicy.minLength.greaterMax", "The minimum password length cannot be longer than the maximum password length.");
			return;
		}

		// From here each character-class minimum is compared only with maxLength, and a single
		// count equal to maxLength passes.
		int minDigits = policy.getMinDigits();
		if (minDigits > maxLength) {
			errors.rejectValue("passwordPolicy.minDigits", "security.settings.passwordPolicy.minDigits.greaterMax", "The minimum number of digits cannot be longer than the maximum password length.");
			return;
		}

		int minSpecialChars = policy.getMinSpecialChars();
		if (minSpecialChars > maxLength) {
			errors.rejectValue("passwordPolicy.minSpecialChars", "security.settings.passwordPolicy.minSpecialChars.greaterMax", "The minimum number of special characters cannot be longer than the maximum password length.");
			return;
		}

		int minLowercaseChars = policy.getMinLowercaseChars();
		if (minLowercaseChars > maxLength) {
			errors.rejectValue("passwordPolicy.minLowercaseChars", "security.settings.passwordPolicy.minLowercaseChars.greaterMax", "The minimum number of lowercase characters cannot be longer than the maximum password length.");
			return;
		}

		int minUppercaseChars = policy.getMinUppercaseChars();
		if (minUppercaseChars > maxLength) {
			errors.rejectValue("passwordPolicy.minUppercaseChars", "security.settings.passwordPolicy.minUppercaseChars.greaterMax", "The minimum number of uppercase characters cannot be longer than the maximum password length.");
			return;
		}

		// Each term is already no greater than maxLength, but together they may still not fit.
		// Minimums of 2 digits, 2 special, 3 lowercase and 3 uppercase sum to 10, which is
		// rejected when maxLength is 8, and the error is placed on maxLength.
		int minChars = minDigits + minSpecialChars + minLowercaseChars + minUppercaseChars;
		if (minChars > maxLength) {
			errors.rejectValue("passwordPolicy.maxLength", "security.settings.passwordPolicy.sumCharacterClasses.greaterMax", "The sum of defined character classes cannot be longer than the maximum password length.");
			return;
		}
	}
}
