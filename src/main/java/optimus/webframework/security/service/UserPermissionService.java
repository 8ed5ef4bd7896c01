/*
 * Reads direct user permissions for a tenant through UserPermissionDAO, read-only and with no
 * checks of its own.
 */
package optimus.webframework.security.service;

import java.util.List;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.security.model.UserPermission;
import optimus.webframework.security.repository.UserPermissionDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPermissionService {
    @Autowired
    private UserPermissionDAO dao;

    /**
     * The overloads narrow the lookup from the whole tenant to one username or to a list of
     * usernames, each forwarded to the DAO overload of the same shape.
     */
    @TransactionalReadOnly
    public List<UserPermission> getPermissions(String tenantId) {
        return dao.getPermissions(tenantId);
    }

    @TransactionalReadOnly
    public List<UserPermission> getPermissions(String tenantId, String username) {
        return dao.getPermissions(tenantId, username);
    }

    @TransactionalReadOnly
    public List<UserPermission> getPermissions(String tenantId, List<String> usernames) {
        return dao.getPermissions(tenantId, usernames);
    }
}
