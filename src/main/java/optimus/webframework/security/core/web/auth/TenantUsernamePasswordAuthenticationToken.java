/*
 * Authentication token that carries a tenant id and an encrypted parameter alongside the
 * username/password pair, and counts the tenant id in equality. The four-argument constructor
 * builds an unauthenticated request token. The authorities constructor builds an authenticated one
 * and leaves both extra fields null.
 */
package optimus.webframework.security.core.web.auth;

import java.util.Collection;

import optimus.webframework.core.utils.StringUtils;
import optimus.webframework.security.core.TenantUser;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class TenantUsernamePasswordAuthenticationToken extends UsernamePasswordAuthenticationToken {

	private static final long serialVersionUID = 1L;
	private String tenantId = null;
	private String encryptedParameter = null;
	
	public TenantUsernamePasswordAuthenticationToken(String tenantId, String encryptedParameter, Object principal, Object credentials) {
		super(principal, credentials);
		this.tenantId = tenantId;
		this.encryptedParameter = encryptedParameter;
	}
	
	public TenantUsernamePasswordAuthenticationToken(Object principal, Object credentials, Collection<? extends GrantedAuthority> authorities) {
		super(principal, credentials, authorities);
	}
	
	public String getTenantId() {
		return tenantId;
	}
	
	public String getEncryptedParameter() {
		return encryptedParameter;
	}
	
	@Override
	public String getName() {
		// A TenantUser principal reports its own principal name; other principals use the parent's
		// name.
		if (getPrincipal() instanceof TenantUser)
			return ((TenantUser) getPrincipal()).getPrincipalName();
		return super.getName();
	}
	
	@Override
	public int hashCode() {
		int hash = super.hashCode();
		if (tenantId != null) {
			// XOR with the tenant hash keeps hashCode consistent with equals, which also compares
			// tenant ids; encryptedParameter is part of neither.
			hash = hash ^ tenantId.hashCode();
		}
		return hash;
	}
	
	@Override
	public boolean equals(Object object) {
		if (!(object instanceof TenantUsernamePasswordAuthenticationToken)) {
			return false;
		}
		TenantUsernamePasswordAuthenticationToken other = (TenantUsernamePasswordAuthenticationToken) object;
		if (!StringUtils.equals(tenantId, other.tenantId)) {
			return false;
		}
		return super.equals(object);
	}
}
