/*
 * Declares reading and saving one user's settings as a Properties object, keyed by tenant id and
 * user name.
 */
package optimus.webframework.security.repository;

import java.util.Properties;

public interface UserSettingsDAO {
	
	public Properties getSettings(String tenantId, String username);
	
	public void saveSettings(String tenantId, String username, Properties properties);
	
}
