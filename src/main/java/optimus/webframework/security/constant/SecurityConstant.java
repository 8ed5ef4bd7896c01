/*
 * Holds the default tenant id and the request parameter names that SecurityProperties uses as
 * defaults for parameter-based authentication.
 */
package optimus.webframework.security.constant;

public class SecurityConstant {

	/*
	 * Default tenantId value.
	 */
	public static final String DEFAULT_TENANTID = "default";
	
	public static final String TENANT_ID_PARAMETER = "tenantId";
	public static final String USERNAME_PARAMETER = "username";
	public static final String PASSWORD_PARAMETER = "password";
	public static final String ENCRYPTION_PARAMETER = "_e";
}
