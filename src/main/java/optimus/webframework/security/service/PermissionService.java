package optimus.webframework.security.service;

import java.util.ArrayList;
import java.util.List;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.model.GroupPermission;
import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserPermission;
import optimus.webframework.security.repository.GroupMemberDAO;
import optimus.webframework.security.repository.GroupPermissionDAO;
import optimus.webframework.security.repository.UserPermissionDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Applies permission changes through the group membership, group permission and user permission
 * DAOs, and reports which users the changes touch.
 */
@Service
public class PermissionService {
    @Autowired
    private GroupMemberDAO groupMemberDao;

    @Autowired
    private GroupPermissionDAO groupPermissionDao;

    @Autowired
    private UserPermissionDAO userPermissionDao;

    @TransactionalReadOnly
    public List<UserPermission> getUserPermissions(String tenantId) {
        return userPermissionDao.getPermissions(tenantId);
    }

    @TransactionalReadOnly
    public List<GroupPermission> getGroupPermissions(String tenantId) {
        return groupPermissionDao.getPermissions(tenantId);
    }

    /**
     * All four lists must be non-null because each is iterated below. Deletes, adds and the
     * membership lookup share one read-write transaction, so they commit or roll back together.
     */
    @TransactionalReadWrite
    public List<String> updatePermissions(String tenantId,
            List<UserPermission> addUserPermissions, List<GroupPermission> addGroupPermissions,
            List<UserPermission> deleteUserPermissions, List<GroupPermission> deleteGroupPermissions) {

        // Delete and add permissions
        groupPermissionDao.deletePermissions(deleteGroupPermissions);
        userPermissionDao.deletePermissions(deleteUserPermissions);
        groupPermissionDao.addPermissions(addGroupPermissions);
        userPermissionDao.addPermissions(addUserPermissions);

        // The permissions have changed for all of those users that are: a) directly
        // affected, i.e. have direct user permissions, and b) indirectly affected, i.e.
        // have a permission through a group they are a member of.

        // Find all the users that have direct permissions affected and record the
        // change.
        List<String> affectedUsers = new ArrayList<String>();
        // The contains check keeps each username once. Example: adding one permission to alice and
        // deleting another from alice yields ["alice"].
        for (UserPermission permission : addUserPermissions) {
            if (!affectedUsers.contains(permission.getUsername())) {
                affectedUsers.add(permission.getUsername());
            }
        }
        for (UserPermission permission : deleteUserPermissions) {
            if (!affectedUsers.contains(permission.getUsername())) {
                affectedUsers.add(permission.getUsername());
            }
        }

        // Find all the groups whose permissions have changed
        List<String> groupNames = new ArrayList<String>();
        // If no group permission changed, groupNames stays empty and getUsers finds nobody.
        for (GroupPermission permission : addGroupPermissions) {
            if (!groupNames.contains(permission.getGroupname())) {
                groupNames.add(permission.getGroupname());
            }
        }
        for (GroupPermission permission : deleteGroupPermissions) {
            if (!groupNames.contains(permission.getGroupname())) {
                groupNames.add(permission.getGroupname());
            }
        }

        // Find all the users that are members of the above groups and record the change
        // getUsers answers null, not an empty list, when the groups have no members.
        List<User> members = groupMemberDao.getUsers(tenantId, groupNames);
        for (User user : members != null ? members : new ArrayList<User>()) {
            // A user already recorded for a direct change is not added again for a group change.
            if (!affectedUsers.contains(user.getUsername())) {
                affectedUsers.add(user.getUsername());
            }
        }

        // Order of first appearance: direct adds, then direct deletes, then members of changed
        // groups.
        return affectedUsers;
    }
}
