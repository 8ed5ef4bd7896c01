/*
 * Requires a minimum number of uppercase characters, as counted by the password object.
 */
package optimus.webframework.security.password;

class UppercaseRule implements PasswordRule
{
  private int minChars;

  public UppercaseRule(int minChars)
  {
    this.minChars = minChars;
  }

  @Override
  public String getDescription()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("The password must contain at least ");
    buf.append(minChars);
    buf.append(" uppercase character(s).");

    return buf.toString();
  }

  @Override
  public ValidationResult validate(PasswordData data)
  {
    // A count below minChars fails; for example, a count of 1 with minChars 2 fails and returns
    // the getDescription text.
    if (data.getPassword().getUppercaseCount() >= minChars)
      return new ValidationResult(true, null);

    return new ValidationResult(false, getDescription());
  }

}
