package optimus.webframework.security.password;

import java.util.List;

/**
 * Rule to check if the password is different from the last <code>maxToCheck</code> passwords.
 */
class HistoryRule implements PasswordRule {
	
	private int maxToCheck;
	private PasswordEncoder encoder;
	
	/**
	 * 
	 * @param maxToCheck Number of most recent historical passwords to compare against.
	 * @param encoder Encoder used to compare against encoded passwords; if null, plain comparison is used.
	 */
	public HistoryRule(int maxToCheck, PasswordEncoder encoder) {
		this.maxToCheck = maxToCheck;
		this.encoder = encoder;
	}
	
	@Override
	public String getDescription() {
		StringBuffer buf = new StringBuffer();
		buf.append("The password must be different ");
		buf.append("from the last ");
		if (maxToCheck == 1) {
			buf.append("password.");
		} else {
			buf.append(maxToCheck);
			buf.append(" passwords.");
		}
		return buf.toString();
	}
	
	@Override
	public ValidationResult validate(PasswordData data) {

		List<String> history = data.getPasswordHistory();
		// An empty history or a maxToCheck of zero or less always passes without comparing
		// anything.
		if (!history.isEmpty() && maxToCheck > 0) {
			
			int count = 0;
			String rawPassword = data.getPassword().getText();
			// Only the first maxToCheck entries in list order are compared, so the caller's
			// ordering decides which passwords count as the last ones.
			for (String encodedPassword : history) {
				if (matches(rawPassword, encodedPassword)) {
					return new ValidationResult(false, getDescription());
				}
				count++;
				if (count == maxToCheck) {
					break;
				}
			}
		}
		return new ValidationResult(true, null);
	}
	
	private boolean matches(String rawPassword, String encodedPassword) {
		// With an encoder, entries are treated as hashes; without one, they are compared as plain
		// text.
		if (encoder != null) {
			return encoder.matches(rawPassword, encodedPassword);
		} else if (rawPassword != null) {
			return (rawPassword.equals(encodedPassword));
		} else if (encodedPassword != null) {
			return (encodedPassword.equals(rawPassword));
		}
		// Both values null counts as a match.
		return true;
	}	
}
