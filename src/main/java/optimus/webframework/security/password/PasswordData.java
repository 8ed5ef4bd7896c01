package optimus.webframework.security.password;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple container object for password data.
 */ 
public class PasswordData {
	
	private final String username;
	private final Password password;
	private final List<String> passwordHistory;
	
	/**
	 * @param username Username.  If null is passed,
	 * a blank string will be used in its place.
	 * @param password Password.
	 */
	public PasswordData(final String username, final String password) {
		this(username, password, null);
	}

	/**
	 * @param username Username.  If null is passed,
	 * a blank string will be used in its place.
	 * @param password Password.
	 * @param passwordHistory List object containing encoded historical passwords.
	 */
	public PasswordData(final String username, 
			            final String password,
			            final List<String> passwordHistory) {
		if (username == null) {
			// A null username becomes an empty string, so getUsername never returns null.
			this.username = "";
		} else {
			this.username = username;
		}
		this.password = new Password(password);
		if (passwordHistory != null) {
			// The caller's list is kept, not copied, so later changes to it show through
			// getPasswordHistory.
			this.passwordHistory = passwordHistory;
		} else {
			// A missing history becomes an empty list, so HistoryRule can iterate it without a
			// null check.
			this.passwordHistory = new ArrayList<>();
		}
	}

	/**
	 * @return Returns the username.
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return Returns the password.
	 */
	public Password getPassword() {
		return password;
	}

	/**
	 * @return Returns the passwordHistory.
	 */
	public List<String> getPasswordHistory() {
		return passwordHistory;
	}
}
