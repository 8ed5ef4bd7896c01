/*
 * Requires a minimum number of non-alphanumeric characters, as counted by the password object.
 */
package optimus.webframework.security.password;

class SpecialCharsRule implements PasswordRule
{
  private int minChars;

  public SpecialCharsRule(int minChars)
  {
    this.minChars = minChars;
  }

  @Override
  public String getDescription()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("The password must contain at least ");
    buf.append(minChars);
    buf.append(" special character(s).");

    return buf.toString();
  }

  @Override
  public ValidationResult validate(PasswordData data)
  {
    // Passes once the count reaches minChars, for example 2 of 2; a failure carries the
    // getDescription text.
    if (data.getPassword().getNonAlphanumericCount() >= minChars)
      return new ValidationResult(true, null);

    return new ValidationResult(false, getDescription());
  }

}
