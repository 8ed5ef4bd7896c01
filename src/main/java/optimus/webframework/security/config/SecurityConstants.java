/*
 * Defines the property keys under which SecuritySettings reads and writes its login-limiting and
 * change-password values. The password policy keys share the 'security.password.policy.' prefix.
 */
package optimus.webframework.security.config;

public class SecurityConstants {

	//settings keys
	public static final String LOGIN_LIMITED_KEY = "security.login.limited";
	/**
	 * SecuritySettings reads this as an int with default 0, and any exception while reading also
	 * yields 0, which makes hasMaxLoginAttempts false even when login is limited.
	 */
	public static final String LOGIN_MAX_ATTEMPTS_KEY = "security.login.maxAttempts";
	/**
	 * Read the same way with fallback 0. hasLockLoginPeriod counts it only when it is positive and
	 * login is limited.
	 */
	public static final String LOGIN_LOCK_PERIOD_KEY = "security.login.lockPeriod";
	public static final String CHANGE_PASSWORD_ENABLED_KEY = "security.changePassword.enabled";
	public static final String PASSWORD_POLICY_ENABLED_KEY = "security.password.policy.enabled";
	public static final String PASSWORD_POLICY_MIN_LENGTH_KEY = "security.password.policy.minLength";
	public static final String PASSWORD_POLICY_MAX_LENGTH_KEY = "security.password.policy.maxLength";
	public static final String PASSWORD_POLICY_MIN_DIGITS_KEY = "security.password.policy.minDigits";
	public static final String PASSWORD_POLICY_MIN_SPECIAL_CHARS_KEY = "security.password.policy.minSpecialChars";
	public static final String PASSWORD_POLICY_MIN_LOWERCASE_CHARS_KEY = "security.password.policy.minLowercaseChars";
	public static final String PASSWORD_POLICY_MIN_UPPERCASE_CHARS_KEY = "security.password.policy.minUppercaseChars";
	public static final String PASSWORD_POLICY_USERNAME_ALLOWED_KEY = "security.password.policy.usernameAllowed";
	public static final String PASSWORD_POLICY_WHITESPACE_ALLOWED_KEY = "security.password.policy.whitespaceAllowed";
	public static final String PASSWORD_POLICY_VALIDITY_PERIOD_KEY = "security.password.policy.validityPeriod";
	public static final String PASSWORD_POLICY_CHECK_PREV_PASSWORDS_KEY = "security.password.policy.checkPrevPasswords";

	
}
