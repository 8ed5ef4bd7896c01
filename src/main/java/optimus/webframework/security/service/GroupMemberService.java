/*
 * Exposes group membership lookups within a tenant, passing each call straight to GroupMemberDAO
 * under @TransactionalReadOnly, with no checks or caching of its own.
 */
package optimus.webframework.security.service;

import java.util.List;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.User;
import optimus.webframework.security.repository.GroupMemberDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GroupMemberService {
    @Autowired
    private GroupMemberDAO dao;

    @TransactionalReadOnly
    public List<Group> getGroups(String tenantId, String username) {
        return dao.getGroups(tenantId, username);
    }

    @TransactionalReadOnly
    public List<User> getUsers(String tenantId, String groupname) {
        return dao.getUsers(tenantId, groupname);
    }

    /**
     * Takes several group names at once, so callers can collect the members of multiple groups in
     * one DAO call instead of looping over the single-name overload.
     */
    @TransactionalReadOnly
    public List<User> getUsers(String tenantId, List<String> groupNames) {
        return dao.getUsers(tenantId, groupNames);
    }
}
