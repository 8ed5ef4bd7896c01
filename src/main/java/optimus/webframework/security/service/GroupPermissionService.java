/*
 * Reads group permissions for a tenant through GroupPermissionDAO; every method is a read-only
 * pass-through with no checks of its own.
 */
package optimus.webframework.security.service;

import java.util.List;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.security.model.GroupPermission;
import optimus.webframework.security.repository.GroupPermissionDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupPermissionService {
    @Autowired
    private GroupPermissionDAO dao;

    /**
     * The three overloads narrow the lookup from the whole tenant to one group name or to a list
     * of group names, each forwarded to the DAO overload of the same shape.
     */
    @TransactionalReadOnly
    public List<GroupPermission> getPermissions(String tenantId) {
        return dao.getPermissions(tenantId);
    }

    @TransactionalReadOnly
    public List<GroupPermission> getPermissions(String tenantId, String groupname) {
        return dao.getPermissions(tenantId, groupname);
    }

    @TransactionalReadOnly
    public List<GroupPermission> getPermissions(String tenantId, List<String> groupnames) {
        return dao.getPermissions(tenantId, groupnames);
    }
}
