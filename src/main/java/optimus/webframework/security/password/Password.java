/*
 * Counts a password's digits, lowercase, uppercase and other non-letter characters in one pass of
 * the constructor and notes any whitespace, so every getter just reads a stored value.
 */
package optimus.webframework.security.password;

/**
 * A password's text with the counts of its kinds of characters. A null text counts as empty.
 */
public class Password {

	private final String text;

	private int digitCount;
	private int lowercaseCount;
	private int uppercaseCount;
	private int nonAlphanumericCount;
	private boolean whitespace;

	public Password(String text) {
		this.text = text == null ? "" : text;
		// Each char lands in at most one count, tried in the order digit, lowercase, uppercase,
		// non-letter, and a letter with no case lands in none. For "aB3 !" that gives 1 digit, 1
		// lowercase, 1 uppercase and 2 non-alphanumeric, with whitespace true, length 5 and 4
		// non-digits.
		for (char c : this.text.toCharArray()) {
			if (Character.isDigit(c)) {
				digitCount++;
			} else if (Character.isLowerCase(c)) {
				lowercaseCount++;
			} else if (Character.isUpperCase(c)) {
				uppercaseCount++;
			} else if (!Character.isLetter(c)) {
				nonAlphanumericCount++;
			}
			if (Character.isWhitespace(c)) {
				whitespace = true;
			}
		}
	}

	public String getText() {
		return text;
	}

	public int getLength() {
		return text.length();
	}

	public int getDigitCount() {
		return digitCount;
	}

	public int getNonDigitCount() {
		return text.length() - digitCount;
	}

	public int getLowercaseCount() {
		return lowercaseCount;
	}

	public int getUppercaseCount() {
		return uppercaseCount;
	}

	public int getNonAlphanumericCount() {
		return nonAlphanumericCount;
	}

	public boolean containsWhitespace() {
		return whitespace;
	}
}
