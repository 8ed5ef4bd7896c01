/*
 * Authentication failure thrown when an encrypted login parameter cannot be decrypted or read,
 * handled by Spring Security like any other AuthenticationException.
 */
package optimus.webframework.security.core;

import org.springframework.security.core.AuthenticationException;

public class InvalidEncryptionParameterException extends AuthenticationException {
    private static final long serialVersionUID = 1L;

    public InvalidEncryptionParameterException(String msg, Throwable t) {
        super(msg, t);
    }

    public InvalidEncryptionParameterException(String msg) {
        super(msg);
    }
}
