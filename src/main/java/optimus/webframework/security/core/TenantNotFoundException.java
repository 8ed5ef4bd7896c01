package optimus.webframework.security.core;

import org.springframework.security.core.AuthenticationException;

/**
 * Thrown when a tenant id is empty, unknown or disabled; Spring Security handles it as a failed login.
 */
public class TenantNotFoundException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    public TenantNotFoundException(String msg, Throwable t) {
        super(msg, t);
    }

    public TenantNotFoundException(String msg) {
        super(msg);
    }
}
