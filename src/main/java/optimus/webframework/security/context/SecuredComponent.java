/*
 * Gives subclasses instance-style access to the current authentication and to permission checks.
 * Each protected method passes straight through to the static method of the same name on
 * SecurityContextService, so the class holds no state and answers from the security context at the
 * moment of the call.
 */
package optimus.webframework.security.context;

import optimus.webframework.security.core.TenantUser;

import org.springframework.security.core.Authentication;

/**
 * This class can be extended by a component that needs access to SecurityContext. 
 *
 */
public abstract class SecuredComponent {

	protected Authentication getAuthentication() {
		return SecurityContextService.getAuthentication();
	}

	protected boolean isAuthenticated() {
		return SecurityContextService.isAuthenticated();
	}

	/**
	 * False for anonymous and remember-me tokens, even when they count as authenticated.
	 */
	protected boolean isFullyAuthenticated() {
		return SecurityContextService.isFullyAuthenticated();
	}
	
	protected void checkAuthenticated() {
		SecurityContextService.checkAuthenticated();
	}

	protected void checkFullyAuthenticated() {
		SecurityContextService.checkFullyAuthenticated();
	}

	protected TenantUser getCurrentUser() {
		return SecurityContextService.getCurrentUser();
	}

	protected String getCurrentTenantId() {
		return SecurityContextService.getCurrentTenantId();
	}

	protected String getCurrentUserName() {
		return SecurityContextService.getCurrentUserName();
	}

	/**
	 * Exact, case-sensitive match on authority strings. It returns false rather than throwing when
	 * no TenantUser is logged in.
	 */
	protected boolean hasPermission(String permission) {
		return SecurityContextService.hasPermission(permission); 
	}

	protected boolean hasAnyPermission(String ... permissions) {
		return SecurityContextService.hasAnyPermission(permissions); 
	}

	protected boolean hasAllPermissions(String ... permissions) {
		return SecurityContextService.hasAllPermissions(permissions); 
	}

	protected void checkPermission(String permission) {
		SecurityContextService.checkPermission(permission); 
	}

	protected void checkAnyPermission(String ... permissions) {
		SecurityContextService.checkAnyPermission(permissions); 
	}

	/**
	 * Unlike checkAnyPermission, a missing user raises AuthenticationCredentialsNotFoundException,
	 * while a missing permission raises AccessDeniedException.
	 */
	protected void checkAllPermissions(String ... permissions) {
		SecurityContextService.checkAllPermissions(permissions); 
	}

	
}
