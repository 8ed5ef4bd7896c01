/*
 * Declares reading and saving settings of one tenant as a Properties object keyed by tenant id.
 */
package optimus.webframework.security.repository;

import java.util.Properties;

public interface TenantSettingsDAO {
	
	public Properties getSettings(String tenantId);
	
	public void saveSettings(String tenantId, Properties properties);
	
}
