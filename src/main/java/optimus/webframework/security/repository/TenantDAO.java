/*
 * Declares storage of Tenant records: read by id, create, update, delete, rename an id together
 * with the tenant name, and list tenants either as entities or as a DataSourceResponse.
 */
package optimus.webframework.security.repository;

import java.util.List;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.security.model.Tenant;

public interface TenantDAO {
	
	public Tenant get(String tenantId);
	
	public void create(Tenant tenant);
	
	public void update(Tenant tenant);
	
	public void delete(Tenant tenant);
	
	public void rename(String oldTenantId, String newTenantId, String newTenantName);
	
	public List<Tenant> list();
	
	public DataSourceResponse list(DataSourceRequest request);
	
}
