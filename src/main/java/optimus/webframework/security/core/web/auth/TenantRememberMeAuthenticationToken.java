/*
 * Remember-me token whose getName reports a TenantUser's principal name instead of the default
 * name.
 */
package optimus.webframework.security.core.web.auth;

import java.util.Collection;

import optimus.webframework.security.core.TenantUser;

import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class TenantRememberMeAuthenticationToken extends RememberMeAuthenticationToken {
	
	private static final long serialVersionUID = 1L;
	
	public TenantRememberMeAuthenticationToken(String key, Object principal, Collection<? extends GrantedAuthority> authorities) {
		super(key, principal, authorities);
	}
	
	@Override
	public String getName() {
		// Any other principal falls back to the parent's name, so non-tenant users keep the usual
		// behaviour.
		if (getPrincipal() instanceof TenantUser)
			return ((TenantUser) getPrincipal()).getPrincipalName();
		return super.getName();
	}
}
