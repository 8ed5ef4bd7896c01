/*
 * After a parameter login, sends the user back to the requested path with the login parameters
 * removed from the query. The filters supply those names through the setters. determineTargetUrl
 * cuts the context path from the URI and appends the result of adjustQueryString.
 */
package optimus.webframework.security.core.web.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.authentication.SimpleUrlAuthenticationSuccessHandler;

public class TenantRequestParameterAuthenticationSuccessHandler extends SimpleUrlAuthenticationSuccessHandler {

	private String tenantIdParameter;
	private String usernameParameter;
	private String passwordParameter;
	private String encryptionParameter;

	public void setEncryptionParameter(String encryptionParameter) {
		this.encryptionParameter = encryptionParameter;
	}

	public void setTenantIdParameter(String tenantIdParameter) {
		this.tenantIdParameter = tenantIdParameter;
	}

	public void setUsernameParameter(String usernameParameter) {
		this.usernameParameter = usernameParameter;
	}
	
	public void setPasswordParameter(String passwordParameter) {
		this.passwordParameter = passwordParameter;
	}
	
	@Override
	protected String determineTargetUrl(HttpServletRequest request, HttpServletResponse response) {
		String contextPath = request.getContextPath();
		String requestUri = request.getRequestURI();
		// Example: context /app and URI /app/orders give /orders; an empty context path keeps the
		// whole URI.
		String targetUrl = requestUri.substring(requestUri.indexOf(contextPath) + contextPath.length());
		targetUrl = targetUrl + adjustQueryString(request);
		return targetUrl;
	}
	
	// Rebuilds the query string without the authentication parameters.
	private String adjustQueryString(HttpServletRequest request) {
		String queryString = request.getQueryString();
		if (queryString == null) {
			return "";
		}
		
		StringBuffer result = new StringBuffer();
		// Example with tenant parameter t and username parameter u: t=1&u=a&page=2 becomes
		// ?page=2, and only the kept pairs get a ? or & separator.
		String[] parameters = queryString.split("&");
		if (parameters != null && parameters.length > 0) {
			for (String parameter: parameters) {
				String[] tokens = parameter.split("=");
				if (tokens != null && tokens.length > 0) {
					String token = tokens[0].trim();
					// Names are compared after trimming the token. An unset name is null and never
					// equals a token, so it removes nothing.
					if (!token.equals(tenantIdParameter) && !token.equals(usernameParameter) 
							&& !token.equals(passwordParameter) && !token.equals(encryptionParameter)) {
						if (result.length() == 0) {
							result.append("?");
						} else {
							result.append("&");
						}
						result.append(parameter);
					}
				}
			}
		}
		return result.toString();
	}
}
