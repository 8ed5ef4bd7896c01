/*
 * Supplies what a login needs: it resolves an enabled tenant, loads a user with the permissions of
 * the user's groups merged in, and maintains the failed-attempt counter. Lookup failures throw
 * exceptions instead of returning null, and the exact reason is written only to the debug log.
 */
package optimus.webframework.security.service;

import java.util.ArrayList;
import java.util.List;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.core.TenantNotFoundException;
import optimus.webframework.security.model.GroupPermission;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.model.User;
import optimus.webframework.security.repository.GroupPermissionDAO;
import optimus.webframework.security.repository.LoginAttemptDAO;
import optimus.webframework.security.repository.TenantDAO;
import optimus.webframework.security.repository.UserDAO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

@Service
public class UserDetailsService {
    private static final Logger logger = LoggerFactory.getLogger(UserDetailsService.class);

    @Autowired
    private UserDAO userDao;

    @Autowired
    private TenantDAO tenantDao;

    @Autowired
    private LoginAttemptDAO loginAttemptDao;

    @Autowired
    private GroupPermissionDAO groupPermissionDao;

    @TransactionalReadOnly
    public Tenant getTenant(String tenantId) {
        if (tenantId == null || tenantId.isEmpty()) {
            logger.debug("Invalid tenant id (empty)!");
            throw new TenantNotFoundException("Invalid tenant id (empty)!");
        }

        Tenant tenant = tenantDao.get(tenantId);
        if (tenant == null) {
            logger.debug("Tenant '" + tenantId + "' not found.");
            throw new TenantNotFoundException("Tenant does not exist!");
        }

        // A disabled tenant gets the same message as a missing one, so the exception does not
        // reveal that the tenant exists; only the debug log tells the two cases apart.
        if (!tenant.isEnabled()) {
            logger.debug("Tenant '" + tenantId + "' is disabled.");
            throw new TenantNotFoundException("Tenant does not exist!");
        }

        return tenant;
    }

    @TransactionalReadWrite
    public User getUser(String tenantId, String username) {
        // Only the username is checked here; tenantId goes to the DAO unvalidated.
        if (username == null || username.isEmpty()) {
            logger.debug("Invalid username (empty)!");
            throw new UsernameNotFoundException("Invalid username (empty)!");
        }

        // Passes true for the DAO's full flag; the groups and permissions read below come from
        // this object.
        User user = userDao.get(tenantId, username, true);
        if (user == null) {
            logger.debug("User '" + username + "' not found.");
            throw new UsernameNotFoundException("User does not exist!");
        }

        logger.debug("User '" + username + "' found.");

        // Builds a fresh list with direct permissions first, then each group permission not
        // already present, keeping first-seen order. Example: direct [A, B] and group permissions
        // [B, C] give [A, B, C].
        List<String> permissions = new ArrayList<String>();
        permissions.addAll(user.getPermissions());

        List<String> groupNames = user.getGroups();
        // A null group list or a null DAO result leaves only the direct permissions.
        if (groupNames != null) {
            List<GroupPermission> groupPermissions = groupPermissionDao.getPermissions(tenantId, groupNames);
            if (groupPermissions != null) {
                for (GroupPermission groupPermission : groupPermissions) {
                    String permission = groupPermission.getPermission();
                    if (!permissions.contains(permission)) {
                        permissions.add(permission);
                    }
                }
            }

        }
        // The merged list replaces the permissions on the returned user object.
        user.setPermissions(permissions);

        return user;
    }

    @TransactionalReadWrite
    public void resetFailedAttempts(String tenantId, String username) {
        // Any exception, not only data-access ones, is logged and rethrown as
        // AuthenticationServiceException, so Spring Security treats it as a failure of the
        // authentication service rather than as bad credentials.
        try {
            loginAttemptDao.resetFailedAttempts(tenantId, username);
        } catch (Exception x) {
            logger.error("Failed to reset failed attempts", x);
            throw new AuthenticationServiceException("Failed to reset failed attempts.", x);
        }
    }

    @TransactionalReadWrite
    public int increaseFailedAttempts(String tenantId, String username, int maxAttempts) {
        try {
            // Returns the DAO's count unchanged; failures are wrapped the same way as in
            // resetFailedAttempts.
            return loginAttemptDao.increaseFailedAttempts(tenantId, username, maxAttempts);
        } catch (Exception x) {
            logger.error("Failed to increase failed attempts", x);
            throw new AuthenticationServiceException("Failed to increase failed attempts.", x);
        }
    }
}
