package optimus.webframework.security.password;

/**
 * Rule to check if the password contains <code>minChars</code>
 * or more digits(0..9).
 */
class DigitRule implements PasswordRule {
	
	private int minChars;
	
	/**
	 * 
	 * @param minChars Minimum number of digits.
	 */
	public DigitRule(int minChars) {
		this.minChars = minChars;
	}
	
	@Override
	public String getDescription() {
		StringBuffer buf = new StringBuffer();
		buf.append("The password must contain at least ");
		buf.append(minChars);
		buf.append(" numeric character(s).");
		return buf.toString();
	}
	@Override
	public ValidationResult validate(PasswordData data) {
		// Meeting minChars exactly passes; a minChars of zero passes any password whose digit
		// count is zero or more.
		if (data.getPassword().getDigitCount() >= minChars) {
			return new ValidationResult(true, null);
		}
		// The failure message is the same text as the rule description.
		return new ValidationResult(false, getDescription());
	}
}
