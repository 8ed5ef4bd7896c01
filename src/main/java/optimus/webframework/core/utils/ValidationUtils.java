package optimus.webframework.core.utils;

import org.springframework.validation.Errors;

public class ValidationUtils {

	/**
	 * Rejects the field when the value is null or blank; returns true when it is not.
	 */
	public static boolean checkNotEmpty(Errors errors, String value, String field, String code, String defaultMessage) {
		if (value == null || value.trim().isEmpty()) {
			errors.rejectValue(field, code, defaultMessage);
			return false;
		}
		return true;
	}

	/**
	 * Rejects the field when the value is longer than max; returns true when it is not.
	 */
	public static boolean checkMaxLength(Errors errors, String value, String field, String code, String defaultMessage, int max) {
		if (value != null && value.length() > max) {
			errors.rejectValue(field, code, defaultMessage);
			return false;
		}
		return true;
	}

}
