/*
 * Declares membership lookups within a tenant: the groups one user belongs to, and the users of
 * one group or of several named groups.
 */
package optimus.webframework.security.repository;

import java.util.List;

import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.User;

public interface GroupMemberDAO {
	
	public List<Group> getGroups(String tenantId, String username);
	
	public List<User> getUsers(String tenantId, String groupname);
	
	public List<User> getUsers(String tenantId, List<String> groupnames);
	
}
