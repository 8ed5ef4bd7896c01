/*
 * Rejects any password in which the password object reports whitespace.
 */
package optimus.webframework.security.password;

class WhitespaceRule implements PasswordRule
{
  public WhitespaceRule()
  {
  }

  @Override
  public String getDescription()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("The password must not contain ");
    buf.append("any whitespace characters.");

    return buf.toString();
  }

  @Override
  public ValidationResult validate(PasswordData data)
  {
    // A failing result carries the same text as getDescription as its message.
    if (!data.getPassword().containsWhitespace())
      return new ValidationResult(true, null);

    return new ValidationResult(false, getDescription());
  }

}
