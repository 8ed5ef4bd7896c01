/*
 * Declares storage operations for groups within a tenant: lookup by name, create, update, delete,
 * and listing either as entities or as a DataSourceResponse built from a DataSourceRequest, with a
 * flag that also loads members and permissions.
 */
package optimus.webframework.security.repository;

import java.util.List;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.security.model.Group;

public interface GroupDAO {
	
	public Group get(String tenantId, String groupname, boolean full);
	
	public void create(Group group);
	
	public void update(Group group);
	
	public void delete(Group group);
	
	public List<Group> list(String tenantId, boolean full);
	
	public DataSourceResponse list(String tenantId, DataSourceRequest request);
	
}
