/*
 * Prepares the model for the login view by choosing one message and adding the tenant id and the
 * remember-me switch. A pending authentication exception is checked first and takes precedence
 * over the query flags. Without one, only the first present flag sets a message, in the order
 * error, logout, expired. Each message is looked up by code, with the English text as the default.
 */
package optimus.webframework.security.controller;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import optimus.webframework.core.service.MessageSourceService;
import optimus.webframework.core.utils.StringUtils;
import optimus.webframework.security.config.SecurityProperties;
import optimus.webframework.security.constant.SecurityConstant;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.service.TenantService;
import optimus.webframework.security.utils.SecurityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.web.authentication.rememberme.CookieTheftException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * The login controller.
 *
 */
@Controller
public class LoginController {

	/**
	 * Each code below is passed to the message service together with its English default text.
	 */
	private static final String LOGIN_ERROR_CODE = "security.loginController.error";
	private static final String LOGIN_ERROR_MSG = "Your login attempt was not successful. Please try again.";

	private static final String COOKIE_THEFT_CODE = "security.loginController.cookieTheft";
	private static final String COOKIE_THEFT_MSG = "Remember-me cookie theft attack detected. Please login again.";

	private static final String SESSION_EXPIRED_CODE = "security.loginController.expired";
	private static final String SESSION_EXPIRED_MSG = "Your current session is expired or invalid. Please login again.";

	private static final String LOGOUT_SUCCESS_CODE = "security.loginController.logout";
	private static final String LOGOUT_SUCCESS_MSG = "You have been logged out successfully.";
	
	private static final Logger logger = LoggerFactory.getLogger(LoginController.class); 

	@Autowired
	private TenantService tenantService;

	@Autowired
	private MessageSourceService messageService;
	
	@Autowired
	private SecurityProperties securityProperties;
	
	@RequestMapping(value="/login", method=RequestMethod.GET)
    public String login(HttpServletRequest request, ModelMap model,
			@RequestParam(value="error", required=false) String error,
			@RequestParam(value="logout", required=false) String logout,
			@RequestParam(value="expired", required=false) String expired) {

		logger.debug("Received request to show login page");

		// The exception comes from the request through SecurityUtils; when one is found, the
		// error, logout and expired parameters are ignored.
		Exception exception = SecurityUtils.getException(request, true);
		if(exception != null) {
			// By default the exception's own message is shown; a cookie theft replaces it with the
			// looked-up text.
			model.put("error", exception.getMessage());
			if(exception instanceof CookieTheftException) {
				model.put("error", messageService.getMessage(COOKIE_THEFT_CODE, COOKIE_THEFT_MSG));
			}
			// The stack trace goes to the log only: the login page is open to every visitor.
			if(exception instanceof AuthenticationServiceException) {
				logger.debug(StringUtils.getStackTrace(exception).trim());
			}
		} else if(error != null){
			model.put("error",  messageService.getMessage(LOGIN_ERROR_CODE, LOGIN_ERROR_MSG));
		} else if(logout != null){
			model.put("info",  messageService.getMessage(LOGOUT_SUCCESS_CODE, LOGOUT_SUCCESS_MSG));
		} else if(expired != null){
			model.put("error", messageService.getMessage(SESSION_EXPIRED_CODE, SESSION_EXPIRED_MSG));
		}

		// The tenant id reaches the view only when exactly one tenant exists and its id is the
		// default tenant id; with zero or several tenants getSingleTenantId gives null and nothing
		// is put.
		String tenantId = getSingleTenantId();
		if(SecurityConstant.DEFAULT_TENANTID.equals(tenantId)) {
			model.put("tenantId", tenantId);
		}

		model.put("rememberMe", securityProperties.isEnableRememberMe());
		return "security/login";
	}
	
	/**
	 * Returns the id of the only tenant, or null when the list holds zero or two or more tenants;
	 * for example, a list of three tenants gives null.
	 */
	private String getSingleTenantId() {
		List<Tenant> tenants = this.tenantService.list();
		if(tenants.size() == 1) {
			return tenants.get(0).getTenantId();
		}

		return null;
	}

}
