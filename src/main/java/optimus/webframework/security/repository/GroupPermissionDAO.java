/*
 * Declares adding and deleting lists of GroupPermission rows, and reading a tenant's group
 * permissions, either all of them, for one group, or for several named groups.
 */
package optimus.webframework.security.repository;

import java.util.List;

import optimus.webframework.security.model.GroupPermission;

public interface GroupPermissionDAO {
	
	public void addPermissions(List<GroupPermission> permissions);
	
	public void deletePermissions(List<GroupPermission> permissions);
	
	public List<GroupPermission> getPermissions(String tenantId);
	
	public List<GroupPermission> getPermissions(String tenantId, String groupname);
	
	public List<GroupPermission> getPermissions(String tenantId, List<String> groupnames);
	
}
