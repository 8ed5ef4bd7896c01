/*
 * Logs a user in from a tenant id, username and password sent as GET query parameters, on top of
 * the tenant username/password filter it extends. afterPropertiesSet reads the three parameter
 * names from SecurityProperties and requires all three in the matcher. It copies them to a
 * TenantRequestParameterAuthenticationSuccessHandler so the redirect drops them. Each request is
 * also gated by the request-parameter switch in the properties, and the overridden setters refuse
 * name changes after startup.
 */
package optimus.webframework.security.core.web.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import optimus.webframework.security.config.SecurityProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class TenantRequestParameterAuthenticationFilter extends TenantUsernamePasswordAuthenticationFilter {

	@Autowired
	private SecurityProperties properties;
	
	@Override
	public void afterPropertiesSet() {
		super.afterPropertiesSet();
		// super is needed here because this class's own setters throw.
		super.setTenantIdParameter(properties.getRequestParameterAuthentication().getTenantIdParameter());
		super.setUsernameParameter(properties.getRequestParameterAuthentication().getUsernameParameter());
		super.setPasswordParameter(properties.getRequestParameterAuthentication().getPasswordParameter());
		// All four matchers must match, so a GET missing any of the three parameters skips this
		// filter. For example, a request with only the tenant and username parameters gives false.
		setRequiresAuthenticationRequestMatcher(new AndRequestMatcher(
				new RequestMatcher[] { 
						new AntPathRequestMatcher("/**", "GET"),
						new HasParameterMatcher(getTenantIdParameter()),
						new HasParameterMatcher(getUsernameParameter()),
						new HasParameterMatcher(getPasswordParameter())
				}
		));
		
		
		// No encryption parameter is set here, so it stays null and the handler removes only these
		// three names.
		if (getSuccessHandler() instanceof TenantRequestParameterAuthenticationSuccessHandler) {
			TenantRequestParameterAuthenticationSuccessHandler successHandler = (TenantRequestParameterAuthenticationSuccessHandler) getSuccessHandler();
			successHandler.setTenantIdParameter(getTenantIdParameter());
			successHandler.setUsernameParameter(getUsernameParameter());
			successHandler.setPasswordParameter(getPasswordParameter());
		}
	}

	@Override
	protected boolean requiresAuthentication(final HttpServletRequest request, final HttpServletResponse response) {
		boolean result = super.requiresAuthentication(request, response);
		boolean enabled = properties.isEnableRequestParameterAuthentication();
		// When the switch is off the result is forced to false, so the filter leaves the request
		// alone even if all three parameters are present.
		if (result && !enabled) {
			if (logger.isDebugEnabled()) {
				logger.debug("Requested parameter authentication is disabled");
			}
			result = false;
		}
		return result;
	}
	
	@Override
	public void setTenantIdParameter(String tenantIdParameter) {
		// Throwing keeps the matcher and handler, which are built once from the startup names,
		// consistent with the names read at login.
		throw new UnsupportedOperationException("The tenantId parameter cannot be changed.");
	}

	@Override
	public void setUsernameParameter(String usernameParameter) {
		throw new UnsupportedOperationException("The username parameter cannot be changed.");
	}

	@Override
	public void setPasswordParameter(String passwordParameter) {
		throw new UnsupportedOperationException("The password parameter cannot be changed.");
	}

	@Override
	protected void checkRequestMethod(final HttpServletRequest request) throws AuthenticationServiceException {
		// This is the same GET-only rule as the matcher; any other method raises
		// AuthenticationServiceException.
		if(!request.getMethod().equals("GET")) {
	        throw new AuthenticationServiceException(
	        		"Authentication method not supported: " + request.getMethod());
	    }
	}
	
	// Matches requests whose query string carries the given parameter.
	private final class HasParameterMatcher implements RequestMatcher {

		private String parameter;
		
		public HasParameterMatcher(String parameter) {
			this.parameter = parameter;
		}
		
		@Override
		public boolean matches(HttpServletRequest request) {
			if (request != null) {
				try {
					// The parameter map check rules out a name that only appears inside another
					// parameter or a value. A request without a query string makes getQueryString
					// return null, and the caught exception gives false.
					return (request.getQueryString().contains(parameter) && request.getParameterMap().containsKey(parameter));
				} catch (Exception e) {
					return false;
				}
			}
			return false;
		}
		
	}
	
}
