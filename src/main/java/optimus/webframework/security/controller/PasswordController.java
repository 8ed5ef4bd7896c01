/*
 * Serves the page shown when a user's password has expired and handles the JSON request that
 * changes the logged-in user's password. changePassword first checks that the request's tenant and
 * username match the current principal. It then loads the stored user, the tenant's password
 * policy and, when the policy asks for it, the previous passwords, and runs
 * ChangePasswordFormValidator over a ChangePasswordFormData. On success the new password is stored
 * with the policy's validity period, and the security context gets a principal marked as having
 * non-expired credentials. On failure the field errors are returned, with the policy text
 * replacing the generic new-password message.
 */
package optimus.webframework.security.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpSession;

import optimus.webframework.core.json.JsonResponse;
import optimus.webframework.core.service.MessageSourceService;
import optimus.webframework.core.utils.StringUtils;
import optimus.webframework.security.context.SecuredComponent;
import optimus.webframework.security.core.TenantUser;
import optimus.webframework.security.core.web.auth.TenantUsernamePasswordAuthenticationToken;
import optimus.webframework.security.model.User;
import optimus.webframework.security.password.PasswordEncoder;
import optimus.webframework.security.password.PasswordPolicy;
import optimus.webframework.security.password.PasswordValidator;
import optimus.webframework.security.password.ValidationResult;
import optimus.webframework.security.service.SecuritySettingsService;
import optimus.webframework.security.service.UserPasswordService;
import optimus.webframework.security.service.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.ValidationUtils;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The password controller.
 *
 */
@Controller
public class PasswordController extends SecuredComponent {

	private static final String UNKNOWN_USER_CODE = "security.passwordController.unknownUser";
	private static final String UNKNOWN_USER_MSG = "The user cannot be found";
	
	private static final String PASSWORD_EXPIRED_CODE = "security.passwordController.passwordExpired";
	private static final String PASSWORD_EXPIRED_MSG = "Your password is expired, please enter a new password.";
	
	private static final Logger logger = LoggerFactory.getLogger(PasswordController.class); 

	@Autowired
	private UserService userService;

	@Autowired
	private UserPasswordService userPasswordService;

	@Autowired
	private MessageSourceService messageSourceService;

	@Autowired
	private SecuritySettingsService securitySettingsService;

	
	/**
	 * Only a logged-in user whose credentials are expired gets the change-password view, prefilled
	 * with tenant and username; anyone else, including an anonymous request, gets the home view.
	 */
	@RequestMapping(value="/passwordExpired", method=RequestMethod.GET)
	public String passwordExpired(HttpSession session, ModelMap model) {

		logger.debug("Received GET request to show change password page");

		TenantUser currUser = this.getCurrentUser();
		if(currUser != null && !currUser.isCredentialsNonExpired()) {
			model.put("error", getMessage(PASSWORD_EXPIRED_CODE, PASSWORD_EXPIRED_MSG));
			model.put("tenantId", currUser.getTenantId());
			model.put("username", currUser.getUsername());
			return "security/chpwd";
		}

		return "home";
	}

	/**
	 * Outcomes go into the JsonResponse body; texts such as 401 Unauthorized are error strings in
	 * that body, not HTTP status codes.
	 */
	@RequestMapping(value="/changePassword", method=RequestMethod.POST)
	public @ResponseBody JsonResponse changePassword(@RequestBody Map<String,Object> data) {
		
		logger.debug("Received POST request to change password");

		TenantUser currUser = this.getCurrentUser();
		if(currUser == null) {
			JsonResponse response = new JsonResponse();
			response.setError("401 Unauthorized");
			return response;
		}

		// Values are cast straight from the JSON map, and absent keys give null.
		String tenantId = (String)data.get("tenantId");
		String username = (String)data.get("username");
		String oldPassword = (String)data.get("oldPassword");
		String newPassword = (String)data.get("newPassword");
		String matchPassword = (String)data.get("matchPassword");

		JsonResponse response = new JsonResponse();
		// A caller may only change their own password: a tenant or username that differs from the
		// principal's is refused with 403 Forbidden.
		if(!StringUtils.equals(tenantId, currUser.getTenantId())) {
			response.setError("403 Forbidden");
			return response;
		} else if(!StringUtils.equals(username, currUser.getUsername())) {
			response.setError("403 Forbidden");
			return response;
		}

		/* Get current password (used to verify old password) */

		User user = null;
		try {
			// The stored user supplies the encoded current password that the typed old password is
			// checked against.
			user = this.userService.get(tenantId, username, false);
		} catch(Throwable x) {
			logger.error("Failed to change password", x);
			response.setError(x);
			return response;
		}

		if(user == null) {
			response.setError(getMessage(UNKNOWN_USER_CODE, UNKNOWN_USER_MSG));
			return response;
		}

		/* Get password policy and history */

		PasswordPolicy passwordPolicy = null;
		List<String> passwordHistory;

		try {
			passwordPolicy = this.getPasswordPolicy(tenantId);
			// passwordHistory stays null unless the policy asks to check previous passwords, and
			// the validator receives it as null in that case.
			passwordHistory = null;
		} catch(Throwable x) {
			logger.error("Failed to change password", x);
			response.setError(x);
			return response;
		}

		try {
			if(passwordPolicy.shouldCheckPrevPasswords()) {
				passwordHistory = this.getPasswordHistory(tenantId, username, passwordPolicy);
			}
		} catch(Throwable x) {
			logger.error("Failed to change password", x);
			response.setError(x);
			return response;
		}

		/* Validate change password request */

		try {
			// The form object carries both the typed old password and the stored encoded password,
			// so the validator can compare them without another lookup.
			ChangePasswordFormData obj = new ChangePasswordFormData(
					username, oldPassword, user.getPassword(), newPassword, matchPassword);
			BindingResult result = new BeanPropertyBindingResult(obj, "data");

			ChangePasswordFormValidator validator = new ChangePasswordFormValidator(
					passwordHistory, passwordPolicy);
			// invokeValidator collects rejections in result instead of throwing, so all failed
			// checks are reported together.
			ValidationUtils.invokeValidator(validator, obj, result);

			/* Change password is valid? */

			if(!result.hasErrors()) {
				// A validity period of 0 is passed when the policy has none; a policy with a
				// period of 90 passes 90.
				int validityPeriod = 0;
				if(passwordPolicy.hasValidityPeriod()) {
					validityPeriod = passwordPolicy.getValidityPeriod();
				}

				this.userPasswordService.changePassword(tenantId, username, newPassword, validityPeriod);
				// This runs only after the new password is stored. It refreshes the session
				// principal, which would otherwise keep its expired-credentials flag.
				this.postProcessPasswordChange();
				response.setSuccess("Password changed successfully.");
			} else {
				// The errors are copied into a mutable list so the generic newPassword error can
				// be swapped for one whose message is the policy rendered as HTML, letting the
				// client show the actual rules.
				List<ObjectError> errors = new ArrayList<ObjectError> (result.getAllErrors());
				FieldError policyError = result.getFieldError("newPassword");
				if(policyError != null) {
					errors.remove(policyError);
					errors.add(new FieldError(policyError.getObjectName(),
							policyError.getField(), passwordPolicy.toHtml(this.messageSourceService.getMessageSource())));
				}

				response.setErrors(errors, this.messageSourceService.getMessageSource());
			}
		} catch(Throwable x) {
			logger.error("Failed to change password", x);
			response.setError(x);
		}

		return response;
	}

	private String getMessage(String code, String defaultMessage) {
		return this.messageSourceService.getMessage(code, defaultMessage);
	}

	/**
	 * Reads the tenant's security settings on each call; nothing is kept between requests.
	 */
	private PasswordPolicy getPasswordPolicy(String tenantId) {
		return this.securitySettingsService.getSettings(tenantId).getPasswordPolicy();
	}

	/**
	 * Passes the policy's getCheckPrevPasswords value to the password service along with tenant
	 * and username.
	 */
	private List<String> getPasswordHistory(String tenantId, String username,
			PasswordPolicy passwordPolicy) {
		return this.userPasswordService.getPasswords(tenantId, username,
				passwordPolicy.getCheckPrevPasswords());
	}

	/**
	 * Rebuilds the principal with every field copied except credentialsNonExpired, which is forced
	 * to true. It then installs a new token with the old credentials and authorities, so the
	 * session no longer counts as having an expired password. Nothing changes when there is no
	 * current user or authentication.
	 */
	private void postProcessPasswordChange() {
		TenantUser user = this.getCurrentUser();
		Authentication auth = this.getAuthentication();

		if(user != null && auth != null) {
			/* Change authentication and principal with the 'credentials non-expired' flag set to true */
			TenantUser principal = new TenantUser(user.getTenantId(), user.getTenantName(),
					user.getUsername(), user.getPassword(), user.getDisplayName(),
					user.getProfileImage(), user.getMaxSessions(), user.isEnabled(),
					user.isAccountNonLocked(), user.isAccountNonExpired(), true,
					user.getAuthorities());
			SecurityContextHolder.getContext().setAuthentication(
					new TenantUsernamePasswordAuthenticationToken(principal,
							auth.getCredentials(), auth.getAuthorities()));
		}
	}
	
	/*********************************************************************************
	 * Private classes												                *
	 *********************************************************************************/
	
	/**
	 * The change password form data.
	 *
	 */
	private static class ChangePasswordFormData {

		private String username;

		private String oldPassword;
		/**
		 * currPassword is the stored, encoded password from the user record, while oldPassword is
		 * what the user typed.
		 */
		private String currPassword;

		private String newPassword;
		private String matchPassword;

		public ChangePasswordFormData(String username, String oldPassword, String currPassword,
				String newPassword, String matchPassword) {
			this.username = username;
			this.oldPassword = oldPassword;
			this.currPassword = currPassword;
			this.newPassword = newPassword;
			this.matchPassword = matchPassword;
		}

		public String getUsername() {
			return this.username;
		}

		public String getOldPassword() {
			return this.oldPassword;
		}

		public String getCurrPassword() {
			return this.currPassword;
		}

		public String getNewPassword() {
			return this.newPassword;
		}

		public String getMatchPassword() {
			return this.matchPassword;
		}

	}

	/**
	 * The change password form validator.
	 *
	 */
	private static class ChangePasswordFormValidator implements Validator {

		/**
		 * passwordHistory may be null when the policy does not check previous passwords.
		 */
		private List<String> passwordHistory;
		private PasswordPolicy passwordPolicy;

		public ChangePasswordFormValidator(List<String> passwordHistory, PasswordPolicy passwordPolicy) {
			this.passwordHistory = passwordHistory;
			this.passwordPolicy = passwordPolicy;
		}

		@Override
		public boolean supports(Class<?> clazz) {
			// Only ChangePasswordFormData is accepted; Spring's invokeValidator rejects targets
			// for which supports returns false.
			return clazz == ChangePasswordFormData.class;
		}

		@Override
		public void validate(Object target, Errors errors) {

			// The three checks run independently and each rejects its own field, so one request
			// can yield up to three errors.
			ChangePasswordFormData data = (ChangePasswordFormData) target;

			/* Verify old password */
			PasswordEncoder encoder = new PasswordEncoder();
			// The raw typed password comes first and the stored encoded password second.
			if(!encoder.matches(data.getOldPassword(), data.getCurrPassword())) {
				errors.rejectValue("oldPassword",
						"security.changePassword.oldPassword.invalid",
						"The old password is not valid.");
			}

			/* Validate new password against password policy and previous passwords */
			PasswordValidator validator = new PasswordValidator(this.passwordPolicy);
			// The policy validator gets the username and the password history as well as the new
			// password.
			ValidationResult result = validator.validate(data.getUsername(), data.getNewPassword(),
					this.passwordHistory);
			if(!result.isValid()) {
				errors.rejectValue("newPassword",
						"security.changePassword.newPassword.invalid",
						"The new password does not meet the password policy.");
			}

			/* Verify confirmation of new password */
			if(!StringUtils.equals(data.getNewPassword(), data.getMatchPassword())) {
				// A mismatch is reported on matchPassword even when the new password has also
				// failed the policy.
				errors.rejectValue("matchPassword",
						"security.changePassword.matchPassword.invalid",
						"The confirmation password does not match the new password.");
			}
		}

	}

}
