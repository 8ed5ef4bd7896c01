/*
 * Validates a user edit form. Username, display name, first and last name, and email lengths are
 * always checked, while password rules apply only when the form asks to change the password. The
 * password history and policy given at construction are handed to a new PasswordValidator on each
 * call, together with the username.
 */
package optimus.webframework.security.validation;

import java.util.List;

import optimus.webframework.core.utils.StringUtils;
import optimus.webframework.core.utils.ValidationUtils;
import optimus.webframework.security.model.UserData;
import optimus.webframework.security.password.PasswordPolicy;
import optimus.webframework.security.password.PasswordValidator;
import optimus.webframework.security.password.ValidationResult;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class UserDataValidator implements Validator {

	private List<String> passwordHistory;
	private PasswordPolicy passwordPolicy;

	public UserDataValidator(List<String> passwordHistory, PasswordPolicy passwordPolicy) {
		this.passwordHistory = passwordHistory;
		this.passwordPolicy = passwordPolicy;
	}

	/**
	 * Accepts only UserData itself, not subclasses.
	 */
	public boolean supports(Class<?> clazz) {
		return clazz == UserData.class;
	}

	public void validate(Object target, Errors errors) {
		UserData user = (UserData) target;

		// The username length is checked only when checkNotEmpty returns true, so an empty
		// username gives one error rather than two.
		if (ValidationUtils.checkNotEmpty(errors, user.getUsername(), "username", "security.user.username.notEmpty", "The user name cannot be empty.")) {
			ValidationUtils.checkMaxLength(errors, user.getUsername(), "username", "security.user.username.tooLong", "The user name cannot have more than 60 characters.", 60);
		}
		ValidationUtils.checkMaxLength(errors, user.getFullname(), "fullname", "security.user.fullname.tooLong", "The display name cannot have more than 255 characters.", 255);
		ValidationUtils.checkMaxLength(errors, user.getFirstname(), "firstname", "security.user.firstname.tooLong", "The first name cannot have more than 60 characters.", 60);
		ValidationUtils.checkMaxLength(errors, user.getLastname(), "lastname", "security.user.lastname.tooLong", "The last name cannot have more than 60 characters.", 60);
		ValidationUtils.checkMaxLength(errors, user.getEmail(), "email", "security.user.email.tooLong", "The email address cannot have more than 255 characters.", 255);

		// Without a password change, newPassword and matchPassword are left unchecked.
		if (!user.isChangePassword()) {
			return;
		}

		// Bypassing the policy skips only the policy and history check; the confirmation must
		// still match below.
		if (!user.isBypassPasswordPolicy()) {
			PasswordValidator validator = new PasswordValidator(this.passwordPolicy);
			ValidationResult result = validator.validate(user.getUsername(), user.getNewPassword(), this.passwordHistory);
			if (!result.isValid()) {
				// The validator's detailed result is reduced to one generic error on newPassword.
				errors.rejectValue("newPassword", "security.user.newPassword.invalid", "The password does not meet the password policy.");
			}
		}

		if (!StringUtils.equals(user.getNewPassword(), user.getMatchPassword())) {
			errors.rejectValue("matchPassword", "security.user.matchPassword.invalid", "The confirmation password does not match the password.");
		}
	}
}
