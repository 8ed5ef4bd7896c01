/*
 * Turns a PasswordPolicy into an ordered list of PasswordRule checks and runs them against a
 * username, a password and a password history. The constructor builds the list once.
 * getRulesDescription joins the rules' texts with newlines, and validate stops at the first
 * failing rule and returns its result.
 */
package optimus.webframework.security.password;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PasswordValidator
{
  /**
   * Stays null when the policy is null or disabled; both public methods then return an empty
   * description or a valid result.
   */
  private List<PasswordRule> rules;

  public PasswordValidator(Properties properties)
  {
    this(new PasswordPolicy(properties));
  }

  public PasswordValidator(PasswordPolicy policy)
  {
    if (policy == null || !policy.isEnabled()) return;

    rules = new ArrayList<>();

    // The order of these adds sets the order of checks in validate, so it decides which failure is
    // reported when several rules break. A policy built from Properties always has maxLength of at
    // least 1, so when enabled it always gets a LengthRule.
    if (policy.hasMinLength() || policy.hasMaxLength()) rules.add(new LengthRule(policy.getMinLength(), policy.getMaxLength()));
    if (policy.hasMinDigits()) rules.add(new DigitRule(policy.getMinDigits()));
    if (policy.hasMinSpecialChars()) rules.add(new SpecialCharsRule(policy.getMinSpecialChars()));
    if (policy.hasMinLowercaseChars()) rules.add(new LowercaseRule(policy.getMinLowercaseChars()));
    if (policy.hasMinUppercaseChars()) rules.add(new UppercaseRule(policy.getMinUppercaseChars()));
    if (!policy.isUsernameAllowed()) rules.add(new UsernameRule());
    if (!policy.isWhitespaceAllowed()) rules.add(new WhitespaceRule());
    if (policy.shouldCheckPrevPasswords()) rules.add(new HistoryRule(policy.getCheckPrevPasswords(), new PasswordEncoder()));
  }

  public String getRulesDescription()
  {
    StringBuffer buf = new StringBuffer();

    if (rules != null && rules.size() > 0)
    {
      for (PasswordRule rule: rules)
      {
        if (buf.length() > 0) buf.append("\n");
        buf.append(rule.getDescription());
      }
    }

    return buf.toString();
  }

  public ValidationResult validate(String username, String password, List<String> passwordHistory)
  {
    if (rules != null && rules.size() > 0)
    {
      PasswordData data = new PasswordData(username, password, passwordHistory);

      for (PasswordRule rule: rules)
      {
        ValidationResult result = rule.validate(data);
        if (!result.isValid()) return result;
      }
    }

    return new ValidationResult(true, null);
  }

}
