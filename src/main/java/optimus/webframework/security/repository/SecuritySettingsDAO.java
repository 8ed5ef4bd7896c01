/*
 * Declares reading and saving the SecuritySettings object of a single tenant, keyed by its tenant
 * id.
 */
package optimus.webframework.security.repository;

import optimus.webframework.security.config.SecuritySettings;

public interface SecuritySettingsDAO {
	
	public SecuritySettings getSecuritySettings(String tenantId);
	
	public void saveSecuritySettings(String tenantId, SecuritySettings settings);
	
}
