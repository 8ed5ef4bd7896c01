/*
 * Holds feature switches and request-parameter names that Spring Boot binds from configuration
 * under the 'security' prefix, such as security.enableCsrf or
 * security.requestParameterAuthentication.usernameParameter. Each switch is a plain boolean read
 * through its is-getter. The nested RequestParameterAuthentication groups the parameter names used
 * when credentials arrive as request parameters.
 */
package optimus.webframework.security.config;

import optimus.webframework.security.constant.SecurityConstant;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Here you define the configurable properties for Security module
 */
@ConfigurationProperties("security")
public class SecurityProperties {

	/**
	 * Every switch starts false, so CSRF, remember-me, session expiry and both parameter-based
	 * logins stay off unless configuration sets them.
	 */
	private boolean enableCsrf = false;
	private boolean enableRememberMe = false;
	private boolean expireSessionsAfterPermissionChange = false;
	private boolean enableRequestParameterAuthentication = false;
	private boolean enableEncryptedRequestParameterAuthentication = false;
	/**
	 * Final and without a setter, so it is never null. The binder fills the existing nested
	 * instance through its getter and its own setters.
	 */
	private final RequestParameterAuthentication requestParameterAuthentication = new RequestParameterAuthentication();
	
	
	public boolean isEnableCsrf() {
		return enableCsrf;
	}

	public void setEnableCsrf(boolean enableCsrf) {
		this.enableCsrf = enableCsrf;
	}

	public boolean isEnableRememberMe() {
		return enableRememberMe;
	}
	
	public void setEnableRememberMe(boolean enableRememberMe) {
		this.enableRememberMe = enableRememberMe;
	}
	
	public boolean isExpireSessionsAfterPermissionChange() {
		return expireSessionsAfterPermissionChange;
	}

	public void setExpireSessionsAfterPermissionChange(boolean expireSessionsAfterPermissionChange) {
		this.expireSessionsAfterPermissionChange = expireSessionsAfterPermissionChange;
	}

	
	public boolean isEnableRequestParameterAuthentication() {
		return enableRequestParameterAuthentication;
	}

	/**
	 * Kept separate from the plain flag, and nothing in this class ties the two together.
	 */
	public boolean isEnableEncryptedRequestParameterAuthentication() {
		return enableEncryptedRequestParameterAuthentication;
	}
	
	public void setEnableRequestParameterAuthentication(boolean enableRequestParameterAuthentication) {
		this.enableRequestParameterAuthentication = enableRequestParameterAuthentication;
	}
	
	public void setEnableEncryptedRequestParameterAuthentication(boolean enableEncryptedRequestParameterAuthentication) {
		this.enableEncryptedRequestParameterAuthentication = enableEncryptedRequestParameterAuthentication;
	}

	public RequestParameterAuthentication getRequestParameterAuthentication() {
		return requestParameterAuthentication;
	}

	public static class RequestParameterAuthentication 
	{
		/**
		 * Defaults come from SecurityConstant, so with no configuration the names are 'tenantId',
		 * 'username' and 'password'. Setting
		 * security.requestParameterAuthentication.usernameParameter=login replaces only that one.
		 */
		private String tenantIdParameter = SecurityConstant.TENANT_ID_PARAMETER;
		private String usernameParameter = SecurityConstant.USERNAME_PARAMETER;
		private String passwordParameter = SecurityConstant.PASSWORD_PARAMETER;
		
		public String getTenantIdParameter() {
			return tenantIdParameter;
		}

		public void setTenantIdParameter(String tenantIdParameter) {
			this.tenantIdParameter = tenantIdParameter;
		}

		public String getUsernameParameter() {
			return usernameParameter;
		}

		public void setUsernameParameter(String usernameParameter) {
			this.usernameParameter = usernameParameter;
		}

		public String getPasswordParameter() {
			return passwordParameter;
		}

		public void setPasswordParameter(String passwordParameter) {
			this.passwordParameter = passwordParameter;
		}
	}
}
