/*
 * Rejects a password that contains the username anywhere in it.
 */
package optimus.webframework.security.password;

class UsernameRule implements PasswordRule
{
  public UsernameRule()
  {
  }

  @Override
  public String getDescription()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("The password must not contain ");
    buf.append("the username.");

    return buf.toString();
  }

  @Override
  public ValidationResult validate(PasswordData data)
  {
    String username = data.getUsername();
    String password = data.getPassword().getText();

    // String.contains is an exact, case-sensitive substring test, so the username in another
    // letter case passes; a null username throws NullPointerException.
    if (password.contains(username)) return new ValidationResult(false, getDescription());

    return new ValidationResult(true, null);
  }

}
