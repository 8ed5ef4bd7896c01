/*
 * Tests the static queries and checks of SecurityContextService by placing an authentication in
 * Spring Security's thread-bound context and reading it back. One test signs in with a
 * username-password token, one with a remember-me token, and one with no authentication. The
 * context is cleared after each test, so no test sees another's sign-in.
 */
package optimus.webframework.security.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import optimus.webframework.security.core.TenantUser;
import optimus.webframework.security.core.web.auth.TenantRememberMeAuthenticationToken;
import optimus.webframework.security.core.web.auth.TenantUsernamePasswordAuthenticationToken;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

class SecurityContextServiceTest {

	/**
	 * Builds a user of tenant "t1" named "alice" with authorities A and B, which the permission
	 * assertions below check against.
	 */
	private static TenantUser user() {
		return new TenantUser("t1", "Tenant", "alice", null, "Alice", null, 1, true, true, true, true,
				Arrays.<GrantedAuthority>asList(new SimpleGrantedAuthority("A"), new SimpleGrantedAuthority("B")));
	}

	@AfterEach
	void clear() {
		// The holder keeps the context per thread between tests, so without this a later test
		// could find an earlier sign-in.
		SecurityContextHolder.clearContext();
	}

	@Test
	void answersForTheSignedInUser() {
		TenantUser user = user();
		SecurityContextHolder.getContext().setAuthentication(
				new TenantUsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		assertEquals("alice", SecurityContextService.getCurrentUserName());
		assertEquals("t1", SecurityContextService.getCurrentTenantId());
		assertTrue(SecurityContextService.isFullyAuthenticated());
		// hasPermission needs the one authority, hasAnyPermission at least one of those given, and
		// hasAllPermissions every one; "C" is never granted, so any call that needs it fails.
		assertTrue(SecurityContextService.hasPermission("A"));
		assertFalse(SecurityContextService.hasPermission("C"));
		assertTrue(SecurityContextService.hasAnyPermission("C", "B"));
		assertTrue(SecurityContextService.hasAllPermissions("A", "B"));
		assertFalse(SecurityContextService.hasAllPermissions("A", "C"));
		SecurityContextService.checkPermission("A");
		SecurityContextService.checkAnyPermission("C", "A");
		SecurityContextService.checkAllPermissions("B", "A");
		// A signed-in user lacking a permission gets the message "Not authorized", while with
		// nobody signed in the same call reports "Not authenticated".
		assertEquals("Not authorized", assertThrows(AccessDeniedException.class, () -> SecurityContextService.checkPermission("C")).getMessage());
		assertThrows(AccessDeniedException.class, () -> SecurityContextService.checkAnyPermission("C", "D"));
		assertThrows(AccessDeniedException.class, () -> SecurityContextService.checkAllPermissions("A", "C"));
		// A call with no permissions at all is rejected outright rather than answered true or
		// false.
		assertThrows(IllegalArgumentException.class, () -> SecurityContextService.hasAnyPermission());
	}

	@Test
	void aRememberedUserIsNotFullyAuthenticated() {
		TenantUser user = user();
		// The token carries the same user and authorities, but as a remember-me sign-in it counts
		// as authenticated without being fully authenticated.
		SecurityContextHolder.getContext().setAuthentication(new TenantRememberMeAuthenticationToken("key", user, user.getAuthorities()));
		assertTrue(SecurityContextService.isAuthenticated());
		assertFalse(SecurityContextService.isFullyAuthenticated());
		assertThrows(AccessDeniedException.class, SecurityContextService::checkFullyAuthenticated);
	}

	@Test
	void refusesWhenNobodyIsSignedIn() {
		assertNull(SecurityContextService.getCurrentUser());
		assertFalse(SecurityContextService.hasPermission("A"));
		assertEquals("Not authenticated", assertThrows(AccessDeniedException.class, () -> SecurityContextService.checkPermission("A")).getMessage());
		assertThrows(AccessDeniedException.class, () -> SecurityContextService.checkAnyPermission("A"));
		// With no authentication present, this check fails with
		// AuthenticationCredentialsNotFoundException rather than AccessDeniedException.
		assertThrows(AuthenticationCredentialsNotFoundException.class, () -> SecurityContextService.checkAllPermissions("A"));
		assertThrows(AccessDeniedException.class, SecurityContextService::checkAuthenticated);
	}
}
