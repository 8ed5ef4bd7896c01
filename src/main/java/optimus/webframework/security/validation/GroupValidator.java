/*
 * Validates a Group form: the name must be present and at most 60 characters, and the description
 * at most 255 characters.
 */
package optimus.webframework.security.validation;

import optimus.webframework.core.utils.ValidationUtils;
import optimus.webframework.security.model.Group;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class GroupValidator implements Validator {
	/**
	 * Matches only the exact Group class, because the test is identity rather than assignability,
	 * so subclasses are refused.
	 */
	public boolean supports(Class<?> clazz) {
		return clazz == Group.class;
	}

	@Override
	public void validate(Object target, Errors errors) {
		Group group = (Group) target;
		// The length check runs only when checkNotEmpty returns true, so an empty name gives one
		// error instead of two.
		if (ValidationUtils.checkNotEmpty(errors, group.getGroupname(), "groupname", "security.group.groupname.notEmpty", "The name cannot be empty.")) {
			ValidationUtils.checkMaxLength(errors, group.getGroupname(), "groupname", "security.group.groupname.tooLong", "The name cannot have more than 60 characters.", 60);
		}
		ValidationUtils.checkMaxLength(errors, group.getDescription(), "description", "security.group.descrption.tooLong", "The description cannot have more than 255 characters.", 255);
	}
}
