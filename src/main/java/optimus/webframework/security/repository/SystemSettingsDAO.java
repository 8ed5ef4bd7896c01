/*
 * Declares reading and saving system-wide settings as a Properties object, with no tenant key.
 */
package optimus.webframework.security.repository;

import java.util.Properties;

public interface SystemSettingsDAO {
	
	public Properties getSettings();
	
	public void saveSettings(Properties properties);
	
}
