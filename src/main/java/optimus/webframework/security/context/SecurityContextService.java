package optimus.webframework.security.context;

import optimus.webframework.security.core.TenantUser;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.util.Assert;

/**
 * This service provides easy access to SecurityContext and to TenantUser in Spring's Authentication object.
 * It also allow checking permissions.
 *  
 */
public class SecurityContextService {
	
	/**
	 * Returns spring's Authentication object from the SecurityContext.
	 */
	public static Authentication getAuthentication() {
		SecurityContext context = SecurityContextHolder.getContext();
		// The null guard makes callers see "no authentication" rather than an exception.
		if (context != null) return context.getAuthentication();
		return null;
	}

	/**
	 * Is user currently authenticated?
	 */
	public static boolean isAuthenticated() {
		Authentication auth = getAuthentication();
		// Anonymous tokens report isAuthenticated() as true, so anonymous users pass this check
		// and checkAuthenticated. Use isFullyAuthenticated to exclude them.
		if (auth != null && auth.isAuthenticated()) return true;
		return false;
	}

	/**
	 * Is user fully authenticated?
	 * This is different than isAuthenticated, since it checks that current authentication is not anonymous or remember me!
	 * Note that, remember-me can be disabled in configurations.
	 */
	public static boolean isFullyAuthenticated() {
		Authentication auth = getAuthentication();
		if (auth != null && auth.isAuthenticated()) {
			// Remember-me logins are authenticated but still count as not fully authenticated
			// here.
			if (auth instanceof AnonymousAuthenticationToken || auth instanceof RememberMeAuthenticationToken)
				return false;
			else return true;
		}
		return false;
	}

	/**
	 * Checks whether user is authenticated and throws AccessDeniedException if not.
	 *
	 */
	public static void checkAuthenticated() {
		if (!isAuthenticated()) {
			throw new AccessDeniedException("Not authenticated");
		}
	}

	/**
	 * Checks whether user is fully authenticated and throws AccessDeniedException if not.
	 *
	 */
	public static void checkFullyAuthenticated() {
		if (!isFullyAuthenticated()) {
			throw new AccessDeniedException("Not fully authenticated");
		}
	}

	/**
	 * Returns the currently logged in TenantUser object.
	 * Returns null if not authenticated or if TenantUser not found in authentication object.
	 */
	public static TenantUser getCurrentUser() {
		Authentication auth = getAuthentication();
		if (auth != null) {
			Object principal = auth.getPrincipal();
			// Principals of any other type, such as the String principal of an anonymous token,
			// yield null. Every permission check then fails for them.
			if (principal != null && principal instanceof TenantUser) {
				return (TenantUser)principal;
			}
		}
		return null;
	}
	
	/**
	 * Returns the currently logged in TenantUser's tenantId value.
	 */
	public static String getCurrentTenantId() {
		TenantUser user = getCurrentUser();
		if (user != null) return user.getTenantId();
		return null;
	}
	
	/**
	 * Returns the current user's IP address in case of this is authenticated with a web-form based login. 
	 * Returns null, if not the case.
	 */
	public static String getCurrentUserIP() {
		Authentication auth = getAuthentication();
		if (auth != null) {
			Object details = auth.getDetails();
			// Details of any other type yield null, even when a user is authenticated.
			if (details instanceof WebAuthenticationDetails) {
				return ((WebAuthenticationDetails)details).getRemoteAddress();
			}
		}
		return null;
	}
	
	/**
	 * Returns the currently logged in user's username (if a TenantUser is available in authentication object).
	 * Returns null if not authenticated or if TenantUser not found in authentication object.
	 */
	public static String getCurrentUserName() {
		TenantUser user = getCurrentUser();
		if (user != null) return user.getUsername();
		return null;
	}
	
	/**
	 * Returns true if currently logged in user has the given permission
	 * Returns false if not authenticated or if TenantUser not found in authentication object, or the user does not have the permission
	 */
	public static boolean hasPermission(String permission) {
		// hasText rejects null, "" and whitespace-only values with IllegalArgumentException
		// instead of returning false.
		Assert.hasText(permission, "'permission' must not be null or empty");
		
		TenantUser user = getCurrentUser();
		if (user == null) return false;

		// This checks the TenantUser's own authorities, not Authentication.getAuthorities(). The
		// match is exact and case-sensitive, with no prefix added.
		for(GrantedAuthority authority: user.getAuthorities()) {
			if (authority.getAuthority().equals(permission)) return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true if currently logged in user has any of the given permissions
	 * Returns false if not authenticated or if TenantUser not found in authentication object, or the user does not have the permissions
	 */
	public static boolean hasAnyPermission(String ... permissions) {
		// notEmpty rejects a null or zero-length array. A null element is accepted but never
		// matches, since equals(null) is false.
		Assert.notEmpty(permissions, "'permissions' must not be empty");
		
		TenantUser user = getCurrentUser();
		if (user == null) return false;

		// Returns on the first match. The order of permissions only affects how soon that happens.
		for(String permission: permissions) {
			for(GrantedAuthority authority: user.getAuthorities()) {
				if (authority.getAuthority().equals(permission)) return true;
			}
		}
		
		return false;
	}

	/**
	 * Returns true if currently logged in user has all of the given permissions
	 * Returns false if not authenticated or if TenantUser not found in authentication object, or the user does not have all the permissions
	 */
	public static boolean hasAllPermissions(String ... permissions) {
		Assert.notEmpty(permissions, "'permissions' must not be empty");
		
		TenantUser user = getCurrentUser();
		if (user == null) return false;

		// Each permission needs its own match, e.g. authorities {A, B} with permissions (A, C)
		// returns false. Duplicates in the list are harmless.
		for(String permission: permissions) {
			boolean found = false;
			for(GrantedAuthority authority: user.getAuthorities()) {
				if (authority.getAuthority().equals(permission)) {
					found = true; break;
				}
			}
			if (!found) return false;
		}
		
		return true;
	}

	
	/**
	 * Makes sure the the currently logged in user has the given permission.
	 * Otherwise throws an AccessDeniedException
	 */
	public static void checkPermission(String permission) {
		Assert.hasText(permission, "'permission' must not be null or empty");
		
		TenantUser user = getCurrentUser();
		// "Not authenticated" and "Not authorized" are both AccessDeniedException. Only the
		// message tells them apart.
		if (user == null) {
			throw new AccessDeniedException("Not authenticated");
		}

		for(GrantedAuthority authority: user.getAuthorities()) {
			if (authority.getAuthority().equals(permission)) return;
		}
		
		throw new AccessDeniedException("Not authorized");
	}
	

	/**
	 * Makes sure the the currently logged in user has any of the permissions.
	 * Otherwise throws an AccessDeniedException.
	 */
	public static void checkAnyPermission(String ... permissions) {
		Assert.notEmpty(permissions, "'permissions' must not be empty");
		
		TenantUser user = getCurrentUser();
		if (user == null) {
			throw new AccessDeniedException("Not authenticated");
		}

		for(String permission: permissions) {
			for(GrantedAuthority authority: user.getAuthorities()) {
				if (authority.getAuthority().equals(permission)) return;
			}
		}
		
		throw new AccessDeniedException("Not authorized");
	}

	/**
	 * Makes sure the the currently logged in user has all of the permissions.
	 * Throws an AuthenticationCredentialsNotFoundException if no user is logged in,
	 * otherwise an AccessDeniedException if a permission is missing.
	 */
	public static void checkAllPermissions(String ... permissions) {
		Assert.notEmpty(permissions, "'permissions' must not be empty");
		
		TenantUser user = getCurrentUser();
		// AuthenticationCredentialsNotFoundException is an AuthenticationException, so Spring's
		// ExceptionTranslationFilter treats it as a missing login rather than as denied access.
		if (user == null) {
			throw new AuthenticationCredentialsNotFoundException("Not authenticated");
		}

		// Fails on the first missing permission. Permissions later in the list are not checked.
		for(String permission: permissions) {
			boolean found = false;
			for(GrantedAuthority authority: user.getAuthorities()) {
				if (authority.getAuthority().equals(permission)) {
					found = true; break;
				}
			}
			if (!found) 
				throw new AccessDeniedException("Not authorized");
		}
		
	}
	


}
