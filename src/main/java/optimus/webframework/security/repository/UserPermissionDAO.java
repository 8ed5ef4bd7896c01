/*
 * Declares adding and deleting lists of UserPermission rows, and reading a tenant's user
 * permissions, either all of them, for one user name, or for several.
 */
package optimus.webframework.security.repository;

import java.util.List;

import optimus.webframework.security.model.UserPermission;

public interface UserPermissionDAO {
	
	public void addPermissions(List<UserPermission> permissions);
	
	public void deletePermissions(List<UserPermission> permissions);
	
	public List<UserPermission> getPermissions(String tenantId);
	
	public List<UserPermission> getPermissions(String tenantId, String username);
	
	public List<UserPermission> getPermissions(String tenantId, List<String> usernames);
	
}
