/*
 * Checks a password's length against an inclusive range and reports which bound failed. The
 * one-argument constructor sets both bounds equal, making an exact-length rule. getDescription
 * joins the minimum and maximum messages with a newline, or gives one exact-length message when
 * the bounds match.
 */
package optimus.webframework.security.password;

/**
 * A rule to check if password length is between two boundaries.
 */
class LengthRule implements PasswordRule {
	
	private int minLength;
	private int maxLength;
	
	/**
	 * 
	 * @param length Constraint length.
	 */
	public LengthRule(final int length) {
		minLength = length;
		maxLength = length;
	}
	
	/**
	 * 
	 * @param minLength Minimum length.
	 * @param maxLength Maximum length.
	 * The parameters are interchangeable if minLength > maxLength.
	 */
	public LengthRule(final int minLength, final int maxLength) {
		// Sorting the arguments keeps minLength <= maxLength, so (12, 8) becomes 8..12 and
		// validate's range test can pass.
		this.minLength = Math.min(minLength, maxLength);
		this.maxLength = Math.max(minLength, maxLength);
	}
	
	@Override
	public String getDescription() {
		if (minLength == maxLength) {
			return getLengthDescription();
		}
		StringBuffer buf = new StringBuffer();
		buf.append(getMinLengthDescription());
		buf.append('\n');
		buf.append(getMaxLengthDescription());
		return buf.toString();
	}
	
	private String getLengthDescription() {
		StringBuffer buf = new StringBuffer();
		buf.append("The password must be ");
		buf.append(minLength);
		buf.append(" character(s) long.");
		return buf.toString();
	}
	
	private String getMinLengthDescription() {
		// With equal bounds, a too-short password gets the exact-length message, such as "must be
		// 8".
		if (minLength == maxLength) {
			return getLengthDescription();
		}
		StringBuffer buf = new StringBuffer();
		buf.append("The password must be at least ");
		buf.append(minLength);
		buf.append(" character(s) long.");
		return buf.toString();
	}
	
	private String getMaxLengthDescription() {
		if (minLength == maxLength) {
			return getLengthDescription();
		}
		StringBuffer buf = new StringBuffer();
		buf.append("The password can not be longer than ");
		buf.append(maxLength);
		buf.append(" character(s).");
		return buf.toString();
	}
	
	@Override
	public ValidationResult validate(PasswordData data) {
		int length = data.getPassword().getLength();
		if (length >= minLength && length <= maxLength) {
			return new ValidationResult(true, null);
		}
		// Reached only when out of range: length 3 with bounds 8..12 gets the minimum message,
		// while length 15 falls through to the maximum message.
		if (length < minLength) {
			return new ValidationResult(false, getMinLengthDescription());
		}
		return new ValidationResult(false, getMaxLengthDescription());
	}	
}
