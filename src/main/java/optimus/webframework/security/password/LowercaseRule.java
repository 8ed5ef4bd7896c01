package optimus.webframework.security.password;

/**
 * Rule to check if the password contains <code>minChars</code>
 * or more lowercase characters(a..z).
 */
class LowercaseRule implements PasswordRule {
	
	private int minChars;
	
	/**
	 * 
	 * @param minChars Minimum number of lowercase characters.
	 */
	public LowercaseRule(int minChars) {
		this.minChars = minChars;
	}
	
	@Override
	public String getDescription() {
		StringBuffer buf = new StringBuffer();
		buf.append("The password must contain at least ");
		buf.append(minChars);
		buf.append(" lowercase character(s).");
		return buf.toString();
	}
	@Override
	public ValidationResult validate(PasswordData data) {
		// Meeting minChars exactly passes; a minChars of zero passes any password whose lowercase
		// count is zero or more.
		if (data.getPassword().getLowercaseCount() >= minChars) {
			return new ValidationResult(true, null);
		}
		// The failure message is the same text as the rule description.
		return new ValidationResult(false, getDescription());
	}

}
