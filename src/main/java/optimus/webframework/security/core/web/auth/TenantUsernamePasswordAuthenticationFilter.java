/*
 * Signs a user in from a POST that carries the tenant id, the encrypted parameter, the username
 * and the password. It rejects other methods, reads each parameter trimmed and builds the tenant
 * token with the request's details. It then hands the token to the authentication manager. The
 * username and password parameter names are the inherited settings, and the tenant id name can be
 * changed by its setter.
 */
package optimus.webframework.security.core.web.auth;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import optimus.webframework.security.constant.SecurityConstant;

import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * The sign-in form filter (POST /login): besides username and password it reads the tenant id and
 * the encrypted parameter, and authenticates them as a TenantUsernamePasswordAuthenticationToken.
 * Missing parameters are passed on as empty strings.
 */
public class TenantUsernamePasswordAuthenticationFilter extends UsernamePasswordAuthenticationFilter {

	/**
	 * Both default names come from SecurityConstant; only the tenant id name has a setter.
	 */
	private String tenantIdParameter = SecurityConstant.TENANT_ID_PARAMETER;
	private String encryptionParameter = SecurityConstant.ENCRYPTION_PARAMETER;

	@Override
	public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
			throws AuthenticationException {
		// Runs before any parameter is read, so a non-POST request fails as an authentication
		// error instead of signing in.
		checkRequestMethod(request);
		TenantUsernamePasswordAuthenticationToken authRequest = new TenantUsernamePasswordAuthenticationToken(
				getParameter(request, tenantIdParameter), getParameter(request, encryptionParameter),
				getParameter(request, getUsernameParameter()), getParameter(request, getPasswordParameter()));
		// Fills the token's details from the request through the inherited details source, by
		// default the remote address and session id.
		setDetails(request, authRequest);
		// The manager's result or exception goes back to the parent filter, which calls the
		// success or failure handler.
		return getAuthenticationManager().authenticate(authRequest);
	}

	protected void checkRequestMethod(final HttpServletRequest request) throws AuthenticationServiceException {
		// The comparison is exact and case-sensitive, so only "POST" passes.
		if (!request.getMethod().equals("POST")) {
			throw new AuthenticationServiceException("Authentication method not supported: " + request.getMethod());
		}
	}

	public String getTenantIdParameter() {
		return tenantIdParameter;
	}

	public void setTenantIdParameter(String tenantIdParameter) {
		this.tenantIdParameter = tenantIdParameter;
	}

	public String getEncryptionParameter() {
		return encryptionParameter;
	}

	private static String getParameter(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		// " alice " reads as "alice", passwords included. A missing parameter becomes "", so the
		// provider, not this filter, decides how to reject it.
		return value == null ? "" : value.trim();
	}
}
