package optimus.webframework.security.config;

import java.io.Serializable;
import java.util.Properties;

import optimus.webframework.core.utils.PropertyUtils;
import optimus.webframework.security.password.PasswordPolicy;

/**
 * The Class SecuritySettings.
 */
public class SecuritySettings implements Serializable {

	/**
	 * Fixed at 1, so serialized instances stay readable across field changes unless the
	 * serialVersionUID is bumped.
	 */
	private static final long serialVersionUID = 1L;
	
	/** Whether to limit login attempts per user. */
	private boolean loginLimited = false;
	
	/** Maximum login attempts before locking. */
	private int maxLoginAttempts = 3;

	/** Lock login period. */
	private int lockLoginPeriod = 0;
	
	/** Can user change password? */
    private boolean changePasswordEnabled = false;

	/** Password policy. */
	private PasswordPolicy passwordPolicy = null;
    


	/**
	 * Instantiates a new SecuritySettings.
	 */
	public SecuritySettings() {
		
	}
	

	/**
	 * Instantiates a new SecuritySettings.
	 *
	 * @param properties the properties
	 */
	public SecuritySettings(Properties properties) {
		
		
		// These defaults differ from the field initializers. A missing max-attempts key gives 0
		// here but 3 with the no-arg constructor. With 0, hasMaxLoginAttempts is false even when
		// login is limited.
		this.loginLimited = getBooleanProperty(properties, SecurityConstants.LOGIN_LIMITED_KEY, false);
		this.maxLoginAttempts = getIntProperty(properties, SecurityConstants.LOGIN_MAX_ATTEMPTS_KEY, 0);
		this.lockLoginPeriod = getIntProperty(properties, SecurityConstants.LOGIN_LOCK_PERIOD_KEY, 0);

		this.changePasswordEnabled = getBooleanProperty(properties, SecurityConstants.CHANGE_PASSWORD_ENABLED_KEY, false);
		
		// After this constructor passwordPolicy is never null. With the no-arg constructor it
		// stays null, which toProperties checks for.
		this.passwordPolicy = new PasswordPolicy(properties);
	}
	

	/**
	 * To properties.
	 *
	 * @return the properties
	 */
	public Properties toProperties() {
		return toProperties(new Properties());
	}

	/**
	 * To properties.
	 *
	 * @param properties the properties
	 * @return the properties
	 */
	public Properties toProperties(Properties properties) {
		
		// A null argument gets a fresh Properties. Otherwise the caller's object is filled and
		// returned, so values merge into existing entries.
		if (properties == null) properties = new Properties();
		
		// This uses the same keys the Properties constructor reads, so the result can round-trip
		// back into a new SecuritySettings.
		properties.setProperty(SecurityConstants.LOGIN_LIMITED_KEY, Boolean.toString(this.loginLimited));
		properties.setProperty(SecurityConstants.LOGIN_MAX_ATTEMPTS_KEY, Integer.toString(this.maxLoginAttempts));
		properties.setProperty(SecurityConstants.LOGIN_LOCK_PERIOD_KEY, Integer.toString(this.lockLoginPeriod));
		
		properties.setProperty(SecurityConstants.CHANGE_PASSWORD_ENABLED_KEY, Boolean.toString(this.changePasswordEnabled));

		if (this.passwordPolicy != null)
			this.passwordPolicy.toProperties(properties);
		
		return properties;
	}
	
	
	/**
	 * Checks if login attempts are limited.
	 */
	public boolean isLoginLimited() {
		return loginLimited;
	}
	
	/**
	 * Sets whether login attempts are limited.
	 */
	public void setLoginLimited(boolean loginLimited) {
		this.loginLimited = loginLimited;
	}
	
	/**
	 * Checks if login is limited and a positive maximum of login attempts is set.
	 */
	public boolean hasMaxLoginAttempts() {
		// Both conditions are required, e.g. limited=true with maxLoginAttempts=0 returns false.
		// When limited is false, the count is ignored.
		return this.loginLimited && this.maxLoginAttempts > 0;
	}
	
	/**
	 * Gets the maximum login attempts.
	 */
	public int getMaxLoginAttempts() {
		return maxLoginAttempts;
	}
	
	/**
	 * Sets the maximum login attempts.
	 */
	public void setMaxLoginAttempts(int maxLoginAttempts) {
		this.maxLoginAttempts = maxLoginAttempts;
	}

	/**
	 * Checks if login is limited and a positive lock login period is set.
	 */
	public boolean hasLockLoginPeriod() {
		// This follows the same rule as hasMaxLoginAttempts, e.g. limited=true with
		// lockLoginPeriod=0 returns false.
		return this.loginLimited && this.lockLoginPeriod > 0;
	}
	
	/**
	 * Gets the lock login period.
	 */
	public int getLockLoginPeriod() {
		return lockLoginPeriod;
	}
	
	/**
	 * Sets the lock login period.
	 */
	public void setLockLoginPeriod(int lockLoginPeriod) {
		this.lockLoginPeriod = lockLoginPeriod;
	}
	
	/**
	 * Checks if is change password enabled.
	 *
	 * @return true, if is change password enabled
	 */
	public boolean isChangePasswordEnabled() {
		return changePasswordEnabled;
	}

	/**
	 * Sets the change password enabled.
	 *
	 * @param changePasswordEnabled the new change password enabled
	 */
	public void setChangePasswordEnabled(boolean changePasswordEnabled) {
		this.changePasswordEnabled = changePasswordEnabled;
	}
	
	/**
	 * Gets the password policy.
	 *
	 * @return the password policy
	 */
	public PasswordPolicy getPasswordPolicy() {
		return passwordPolicy;
	}

	/**
	 * Sets the password policy.
	 *
	 * @param passwordPolicy the new password policy
	 */
	public void setPasswordPolicy(PasswordPolicy passwordPolicy) {
		this.passwordPolicy = passwordPolicy;
	}

	
	/**
	 * Gets the int property.
	 *
	 * @param properties the properties
	 * @param key the key
	 * @param def the def
	 * @return the int property
	 */
	private int getIntProperty(Properties properties, String key, int def) {
		
		// def is passed on for a missing key and returned again if the lookup throws, so
		// construction never fails over one bad setting.
		try {
			return PropertyUtils.getIntProperty(properties, key, def);
		}
		catch(Exception x) {
			// invalid values fall back to the default
		}
		
		return def;
	}

	/**
	 * Gets the boolean property.
	 *
	 * @param properties the properties
	 * @param key the key
	 * @param def the def
	 * @return the boolean property
	 */
	private boolean getBooleanProperty(Properties properties, String key, boolean def) {
		
		// This follows the same fallback as getIntProperty.
		try {
			return PropertyUtils.getBooleanProperty(properties, key, def);
		}
		catch(Exception x) {
			// invalid values fall back to the default
		}
		
		return def;
	}
	
}
