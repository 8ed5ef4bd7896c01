/*
 * Contract for one password check: a readable description and a validation.
 */
package optimus.webframework.security.password;

public interface PasswordRule
{
  public String getDescription();

  public ValidationResult validate(PasswordData data);
}
