/*
 * Plain holder of getters and setters for a user form: username, name parts, email, a flag to
 * change the password, a flag to bypass the password policy, and the new password with its repeat.
 * It is neither an entity nor Serializable, carries no tenant id, and does no checks of its own,
 * such as comparing the two password fields.
 */
package optimus.webframework.security.model;

/**
 * The user form: the user's fields and an optional new password with its confirmation.
 */
public class UserData {

	private String username;
	private String fullname;
	private String firstname;
	private String lastname;
	private String email;

	/**
	 * Booleans default to false, so unless they are set, a form neither changes the password nor
	 * bypasses the policy.
	 */
	private boolean changePassword;
	private boolean bypassPasswordPolicy;
	private String newPassword;
	private String matchPassword;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		this.lastname = lastname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isChangePassword() {
		return changePassword;
	}

	public void setChangePassword(boolean changePassword) {
		this.changePassword = changePassword;
	}

	public boolean isBypassPasswordPolicy() {
		return bypassPasswordPolicy;
	}

	public void setBypassPasswordPolicy(boolean bypassPasswordPolicy) {
		this.bypassPasswordPolicy = bypassPasswordPolicy;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getMatchPassword() {
		return matchPassword;
	}

	public void setMatchPassword(String matchPassword) {
		this.matchPassword = matchPassword;
	}

}
