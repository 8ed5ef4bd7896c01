/*
 * Callers mark the answer as a success or an error with a message, or fill the errors from Spring
 * validation, which also marks it failed. Jackson reads it through the getters, so errors stays
 * null unless setErrors ran.
 */
package optimus.webframework.core.json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;

/**
 * The JSON body of an Ajax answer: whether it succeeded, a message, and the validation errors
 * (each with its field and message).
 */
public class JsonResponse {

	/**
	 * Starts false, so a response that nobody marks reads as failed.
	 */
	private boolean success = false;
	private String message;
	private List<Map<String, String>> errors;

	public boolean isSuccess() {
		return success;
	}

	public String getMessage() {
		return message;
	}

	public List<Map<String, String>> getErrors() {
		return errors;
	}

	public void setSuccess(String message) {
		this.success = true;
		this.message = message;
	}

	public void setError(String message) {
		this.success = false;
		this.message = message;
	}

	public void setError(Throwable throwable) {
		// Falls back to the exception's class name when it has no message, so this overload never
		// leaves the message null.
		setError(throwable.getMessage() != null ? throwable.getMessage() : throwable.getClass().getName());
	}

	/**
	 * Each error's message is resolved in the current locale.
	 */
	public void setErrors(List<ObjectError> objectErrors, MessageSource messageSource) {
		this.success = false;
		// Replaces any earlier list instead of adding to it.
		this.errors = new ArrayList<Map<String, String>>();
		for (ObjectError error : objectErrors) {
			Map<String, String> entry = new LinkedHashMap<String, String>();
			// A field error names its field, for example "email"; a global error falls back to the
			// object name.
			entry.put("field", error instanceof FieldError ? ((FieldError) error).getField() : error.getObjectName());
			// The MessageSource tries the error's codes in turn, fills in its arguments and falls
			// back to its default message.
			entry.put("message", messageSource.getMessage(error, LocaleContextHolder.getLocale()));
			this.errors.add(entry);
		}
	}

}
