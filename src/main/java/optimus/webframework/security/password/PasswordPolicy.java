/*
 * Holds the configurable password rules (length bounds, minimum counts per character class,
 * username and whitespace bans, validityPeriod and history depth) and moves them to and from a
 * Properties object under keys from SecurityConstants. The Properties constructor reads each value
 * with a fallback default and then reconciles the length bounds. toProperties writes every field
 * back under the same keys. The has* queries and shouldCheckPrevPasswords report a rule as active
 * only while enabled is set, and toHtml renders the active rules as an HTML list, taking text from
 * a Spring MessageSource with built-in English strings as fallback.
 */
package optimus.webframework.security.password;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

import optimus.webframework.core.utils.PropertyUtils;
import optimus.webframework.security.config.SecurityConstants;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;

public class PasswordPolicy implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Cap that the Properties constructor applies to both length bounds; it is also the default
   * maxLength.
   */
  public static final int MAX_PASSWORD_LENGTH = 60;

  /**
   * English fallback texts that toHtml uses when the MessageSource has no entry for a code; the
   * PLURAL forms carry a {0} placeholder that MessageFormat fills with the count, while the ONE
   * forms have none.
   */
  private static class DefaultMessages
  {
    public static final String TITLE = "The password";

    public static final String LENGTH_ONE = "must be exact 1 character long";
    public static final String LENGTH_PLURAL = "must be exact {0} characters long";

    public static final String MIN_LENGTH_ONE = "must be at least 1 character long";
    public static final String MIN_LENGTH_PLURAL = "must be at least {0} characters long";

    public static final String MAX_LENGTH_ONE = "can not be longer than 1 character";
    public static final String MAX_LENGTH_PLURAL = "can not be longer than {0} characters";

    public static final String NUMERIC_CHARS_ONE = "must contain at least 1 numeric character";
    public static final String NUMERIC_CHARS_PLURAL = "must contain at least {0} numeric characters";

    public static final String SPECIAL_CHARS_ONE = "must contain at least 1 special character";
    public static final String SPECIAL_CHARS_PLURAL = "must contain at least {0} special characters";

    public static final String LOWERCASE_CHARS_ONE = "must contain at least 1 lowercase character";
    public static final String LOWERCASE_CHARS_PLURAL = "must contain at least {0} lowercase characters";

    public static final String UPPERCASE_CHARS_ONE = "must contain at least 1 uppercase character";
    public static final String UPPERCASE_CHARS_PLURAL = "must contain at least {0} uppercase characters";

    public static final String NO_USERNAME = "must not contain the username";

    public static final String NO_WHITESPACE = "must not contain any whitespace";

    public static final String LAST_PASSWORDS_ONE = "must be different from the last password";
    public static final String LAST_PASSWORDS_PLURAL = "must be different from the last {0} passwords";
  }

  /**
   * Off by default: while false, every has* query and shouldCheckPrevPasswords return false and
   * toHtml returns an empty string.
   */
  private boolean enabled = false;

  private int minLength = 0;
  private int maxLength = MAX_PASSWORD_LENGTH;
  private int minDigits = 0;
  private int minSpecialChars = 0;
  private int minLowercaseChars = 0;
  private int minUppercaseChars = 0;

  /**
   * Unlike the counts, these two flags are returned by their getters without regard to enabled;
   * PasswordValidator tests enabled itself before reading them.
   */
  private boolean usernameAllowed = true;
  private boolean whitespaceAllowed = true;

  /**
   * These defaults match the fallbacks the Properties constructor passes for the same keys.
   */
  private int validityPeriod = 90;
  private int checkPrevPasswords = 1;

  /**
   * Leaves every field at its declared default; values set later through setters are stored as
   * given, without the corrections the Properties constructor applies.
   */
  public PasswordPolicy()
  {
  }

  /**
   * Any key that fails to read falls back to the default passed here, and the length bounds are
   * then reconciled.
   */
  public PasswordPolicy(Properties properties)
  {
    enabled = getBooleanProperty(properties, SecurityConstants.PASSWORD_POLICY_ENABLED_KEY, false);

    minLength = getIntProperty(properties, SecurityConstants.PASSWORD_POLICY_MIN_LENGTH_KEY, 0);
    maxLength = getIntProperty(properties, SecurityConstants.PASSWORD_POLICY_MAX_LENGTH_KEY, MAX_PASSWORD_LENGTH);
    minDigits = getIntProperty(properties, SecurityConstants.PASSWORD_POLICY_MIN_DIGITS_KEY, 0);
    minSpecialChars = getIntProperty(properties, SecurityConstants.PASSWORD_POLICY_MIN_SPECIAL_CHARS_KEY, 0);
    minLowercaseChars = getIntProperty(properties, SecurityConstants.PASSWORD_POLICY_MIN_LOWERCASE_CHARS_KEY, 0);
    minUppercaseChars = getIntProperty(properties, SecurityConstants.PASSWORD_POLICY_MIN_UPPERCASE_CHARS_KEY, 0);

    usernameAllowed = getBooleanProperty(properties, SecurityConstants.PASSWORD_POLICY_USERNAME_ALLOWED_KEY, true);
    whitespaceAllowed = getBooleanProperty(properties, SecurityConstants.PASSWORD_POLICY_WHITESPACE_ALLOWED_KEY, true);

    validityPeriod = getIntProperty(properties, SecurityConstants.PASSWORD_POLICY_VALIDITY_PERIOD_KEY, 90);
    checkPrevPasswords = getIntProperty(properties, SecurityConstants.PASSWORD_POLICY_CHECK_PREV_PASSWORDS_KEY, 1);

    // Apply corrections
    minLength = Math.max(minLength, minDigits + minSpecialChars + minLowercaseChars + minUppercaseChars);
    // Raising both bounds to the sum of the class minimums keeps the range wide enough for the
    // required characters: 2 digits, 2 special, 3 lowercase and 3 uppercase lift a minLength of 8
    // to 10, while a maxLength of 60 stays.
    maxLength = Math.max(maxLength, minDigits + minSpecialChars + minLowercaseChars + minUppercaseChars);
    // The caps come after the raise, so a class sum above 60 still ends at 60; the class minimums
    // themselves are left unchanged.
    minLength = Math.min(MAX_PASSWORD_LENGTH, minLength);
    maxLength = Math.min(MAX_PASSWORD_LENGTH, maxLength);

    // Swapping rather than clamping keeps both configured values: minLength 70 with maxLength 20
    // becomes 60 and 20 after the caps, and the swap yields minLength 20 and maxLength 60.
    if (minLength > maxLength)
    {
      int temp = minLength;
      minLength = maxLength;
      maxLength = temp;
    }

    // Runs last so that maxLength is at least 1 even when both bounds came out as 0; for an
    // instance built here, hasMaxLength is therefore true whenever the policy is enabled.
    maxLength = Math.max(1, maxLength);
  }

  public Properties toProperties()
  {
    return toProperties(new Properties());
  }

  /**
   * A null argument is replaced by a new Properties. Otherwise the given object is changed in
   * place and returned: entries under other keys survive, and the policy keys are overwritten.
   */
  public Properties toProperties(Properties properties)
  {
    if (properties == null) properties = new Properties();

    properties.setProperty(SecurityConstants.PASSWORD_POLICY_ENABLED_KEY, Boolean.toString(enabled));

    properties.setProperty(SecurityConstants.PASSWORD_POLICY_MIN_LENGTH_KEY, Integer.toString(minLength));
    properties.setProperty(SecurityConstants.PASSWORD_POLICY_MAX_LENGTH_KEY, Integer.toString(maxLength));
    properties.setProperty(SecurityConstants.PASSWORD_POLICY_MIN_DIGITS_KEY, Integer.toString(minDigits));
    properties.setProperty(SecurityConstants.PASSWORD_POLICY_MIN_SPECIAL_CHARS_KEY, Integer.toString(minSpecialChars));
    properties.setProperty(SecurityConstants.PASSWORD_POLICY_MIN_LOWERCASE_CHARS_KEY, Integer.toString(minLowercaseChars));
    properties.setProperty(SecurityConstants.PASSWORD_POLICY_MIN_UPPERCASE_CHARS_KEY, Integer.toString(minUppercaseChars));

    properties.setProperty(SecurityConstants.PASSWORD_POLICY_USERNAME_ALLOWED_KEY, Boolean.toString(usernameAllowed));
    properties.setProperty(SecurityConstants.PASSWORD_POLICY_WHITESPACE_ALLOWED_KEY, Boolean.toString(whitespaceAllowed));

    properties.setProperty(SecurityConstants.PASSWORD_POLICY_VALIDITY_PERIOD_KEY, Integer.toString(validityPeriod));
    properties.setProperty(SecurityConstants.PASSWORD_POLICY_CHECK_PREV_PASSWORDS_KEY, Integer.toString(checkPrevPasswords));

    return properties;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /**
   * Each has* query needs enabled plus a positive value, so a count of zero or below turns that
   * rule off; PasswordValidator uses these queries to decide which rules to build.
   */
  public boolean hasMinLength()
  {
    return enabled && minLength > 0;
  }

  public int getMinLength()
  {
    return minLength;
  }

  /**
   * Stores the value as given; nothing here checks it against maxLength or the class minimums.
   */
  public void setMinLength(int minLength)
  {
    this.minLength = minLength;
  }

  public boolean hasMaxLength()
  {
    return enabled && maxLength > 0;
  }

  public int getMaxLength()
  {
    return maxLength;
  }

  public void setMaxLength(int maxLength)
  {
    this.maxLength = maxLength;
  }

  public boolean hasMinDigits()
  {
    return enabled && minDigits > 0;
  }

  public int getMinDigits()
  {
    return minDigits;
  }

  public void setMinDigits(int minDigits)
  {
    this.minDigits = minDigits;
  }

  public boolean hasMinSpecialChars()
  {
    return enabled && minSpecialChars > 0;
  }

  public int getMinSpecialChars()
  {
    return minSpecialChars;
  }

  public void setMinSpecialChars(int minSpecialChars)
  {
    this.minSpecialChars = minSpecialChars;
  }

  public boolean hasMinLowercaseChars()
  {
    return enabled && minLowercaseChars > 0;
  }

  public int getMinLowercaseChars()
  {
    return minLowercaseChars;
  }

  public void setMinLowercaseChars(int minLowercaseChars)
  {
    this.minLowercaseChars = minLowercaseChars;
  }

  public boolean hasMinUppercaseChars()
  {
    return enabled && minUppercaseChars > 0;
  }

  public int getMinUppercaseChars()
  {
    return minUppercaseChars;
  }

  public void setMinUppercaseChars(int minUppercaseChars)
  {
    this.minUppercaseChars = minUppercaseChars;
  }

  public boolean isUsernameAllowed()
  {
    return usernameAllowed;
  }

  public void setUsernameAllowed(boolean usernameAllowed)
  {
    this.usernameAllowed = usernameAllowed;
  }

  public boolean isWhitespaceAllowed()
  {
    return whitespaceAllowed;
  }

  public void setWhitespaceAllowed(boolean whitespaceAllowed)
  {
    this.whitespaceAllowed = whitespaceAllowed;
  }

  public boolean hasValidityPeriod()
  {
    return enabled && validityPeriod > 0;
  }

  public int getValidityPeriod()
  {
    return validityPeriod;
  }

  public void setValidityPeriod(int validityPeriod)
  {
    this.validityPeriod = validityPeriod;
  }

  /**
   * Follows the same pattern for the history depth; PasswordValidator passes the count itself to
   * the history rule.
   */
  public boolean shouldCheckPrevPasswords()
  {
    return enabled && checkPrevPasswords > 0;
  }

  public int getCheckPrevPasswords()
  {
    return checkPrevPasswords;
  }

  public void setCheckPrevPasswords(int checkPrevPasswords)
  {
    this.checkPrevPasswords = checkPrevPasswords;
  }

  /**
   * Checks the fields directly, which gives the same result as the has* queries because enabled
   * has already been tested. Message texts are appended without change between the title, a <br>
   * and the <ul> items.
   */
  public String toHtml(MessageSource messageSource)
  {
    if (!enabled) return "";

    StringBuffer buf = new StringBuffer();
    buf.append(getMessage(messageSource, "security.passwordPolicy.description.title", DefaultMessages.TITLE)).append("<br>").append("<ul>");

    // Equal bounds collapse into one exact-length item; for example, 8 and 8 give "must be exact 8
    // characters long" from the fallback text. Otherwise separate minimum and maximum items
    // follow.
    if (minLength == maxLength)
    {
      buf.append("<li>");

      // Any value of 1 or less picks the .one code, whose text carries no count.
      if (minLength > 1)
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.length.plural", minLength, DefaultMessages.LENGTH_PLURAL));
      else
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.length.one", DefaultMessages.LENGTH_ONE));

      buf.append("</li>");
    }
    else
    {
      buf.append("<li>");

      if (minLength > 1)
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.minLength.plural", minLength, DefaultMessages.MIN_LENGTH_PLURAL));
      else
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.minLength.one", DefaultMessages.MIN_LENGTH_ONE));

      buf.append("</li><li>");

      if (maxLength > 1)
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.maxLength.plural", maxLength, DefaultMessages.MAX_LENGTH_PLURAL));
      else
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.maxLength.one", DefaultMessages.MAX_LENGTH_ONE));

      buf.append("</li>");
    }

    // Each class minimum adds an item only when it is positive, and the plural code is used above
    // 1; for example, minDigits 3 gives "must contain at least 3 numeric characters" from the
    // fallback.
    if (minDigits > 0)
    {
      buf.append("<li>");

      if (minDigits > 1)
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.numericChars.plural", minDigits, DefaultMessages.NUMERIC_CHARS_PLURAL));
      else 
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.numericChars.one", DefaultMessages.NUMERIC_CHARS_ONE));

      buf.append("</li>");
    }

    if (minSpecialChars > 0)
    {
      buf.append("<li>");

      if (minSpecialChars > 1)
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.specialChars.plural", minSpecialChars, DefaultMessages.SPECIAL_CHARS_PLURAL));
      else 
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.specialChars.one", DefaultMessages.SPECIAL_CHARS_ONE));

      buf.append("</li>");
    }

    if (minLowercaseChars > 0)
    {
      buf.append("<li>");

      if (minLowercaseChars > 1)
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.lowercaseChars.plural", minLowercaseChars, DefaultMessages.LOWERCASE_CHARS_PLURAL));
      else 
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.lowercaseChars.one", DefaultMessages.LOWERCASE_CHARS_ONE));

      buf.append("</li>");
    }

    if (minUppercaseChars > 0)
    {
      buf.append("<li>");

      if (minUppercaseChars > 1)
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.uppercaseChars.plural", minUppercaseChars, DefaultMessages.UPPERCASE_CHARS_PLURAL));
      else 
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.uppercaseChars.one", DefaultMessages.UPPERCASE_CHARS_ONE));

      buf.append("</li>");
    }

    // The username and whitespace items appear when their flag is false, and they carry no count.
    if (!usernameAllowed)
    {
      buf.append("<li>").append(getMessage(messageSource, "security.passwordPolicy.description.noUsername", DefaultMessages.NO_USERNAME)).append("</li>");
    }

    if (!whitespaceAllowed)
    {
      buf.append("<li>").append(getMessage(messageSource, "security.passwordPolicy.description.noWhitespace", DefaultMessages.NO_WHITESPACE)).append("</li>");
    }

    // Because the default is 1, this item shows in any enabled policy unless checkPrevPasswords is
    // set to 0 or below; a value of 1 gives "must be different from the last password".
    if (checkPrevPasswords > 0)
    {
      buf.append("<li>");

      if (checkPrevPasswords > 1)
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.lastPasswords.plural", checkPrevPasswords, DefaultMessages.LAST_PASSWORDS_PLURAL));
      else 
        buf.append(getMessage(messageSource, "security.passwordPolicy.description.lastPasswords.one", DefaultMessages.LAST_PASSWORDS_ONE));

      buf.append("</li>");
    }

    buf.append("</ul>");

    return buf.toString();
  }

  /**
   * Any exception raised while reading returns def, so construction does not fail.
   */
  private int getIntProperty(Properties properties, String key, int def)
  {
    try
    {
      return PropertyUtils.getIntProperty(properties, key, def);
    }
    catch (Exception x)
    {
      return def;
    }
  }

  /**
   * Same fallback rule as getIntProperty, for boolean settings.
   */
  private boolean getBooleanProperty(Properties properties, String key, boolean def)
  {
    try
    {
      return PropertyUtils.getBooleanProperty(properties, key, def);
    }
    catch (Exception x)
    {
      return def;
    }
  }

  /**
   * Looks the code up for the current thread's locale from LocaleContextHolder. Any exception
   * returns defaultMessage, whether it is Spring's NoSuchMessageException for an unknown code or a
   * NullPointerException for a null messageSource.
   */
  private String getMessage(MessageSource messageSource, String code, String defaultMessage)
  {
    try
    {
      return messageSource.getMessage(code, null, LocaleContextHolder.getLocale());
    }
    catch (Exception x)
    {
      return defaultMessage;
    }
  }

  /**
   * Passes value as argument {0}; on failure the fallback is formatted with MessageFormat, so
   * "must be at least {0} characters long" with 8 becomes "must be at least 8 characters long".
   */
  private String getMessage(MessageSource messageSource, String code, int value, String defaultMessage)
  {
    try
    {
      return messageSource.getMessage(code, new Object[] {value}, LocaleContextHolder.getLocale());
    }
    catch (Exception x)
    {
      return new MessageFormat(defaultMessage).format(new Object[] {value});
    }
  }

}
