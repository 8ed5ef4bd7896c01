package optimus.webframework.security.password;

/**
 * The outcome of a password check: valid, or not with the reason.
 */
public class ValidationResult {

	private final boolean valid;
	private final String message;

	public ValidationResult(boolean valid, String message) {
		this.valid = valid;
		this.message = message;
	}

	public boolean isValid() {
		return valid;
	}

	public String getMessage() {
		return message;
	}
}
