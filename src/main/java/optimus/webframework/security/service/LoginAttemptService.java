/*
 * Reads, resets and increments a user's failed-login counter within a tenant by forwarding to
 * LoginAttemptDAO; only the reading method runs under @TransactionalReadOnly.
 */
package optimus.webframework.security.service;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.repository.LoginAttemptDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoginAttemptService {
    @Autowired
    private LoginAttemptDAO dao;

    @TransactionalReadOnly
    public int getFailedAttempts(String tenantId, String username) {
        return dao.getFailedAttempts(tenantId, username);
    }

    @TransactionalReadWrite
    public void resetFailedAttempts(String tenantId, String username) {
        dao.resetFailedAttempts(tenantId, username);
    }

    /**
     * maxAttempts and the returned int pass through untouched, and unlike UserDetailsService this
     * method does not wrap DAO exceptions.
     */
    @TransactionalReadWrite
    public int increaseFailedAttempts(String tenantId, String username, int maxAttempts) {
        return dao.increaseFailedAttempts(tenantId, username, maxAttempts);
    }
}
