package optimus.webframework.core.utils;

import java.util.Properties;

public class PropertyUtils {

	/**
	 * Returns def for a missing key; a value that is not a number throws NumberFormatException.
	 */
	public static int getIntProperty(Properties properties, String key, int def) {
		String value = properties.getProperty(key);
		if (value == null) {
			return def;
		}
		return Integer.parseInt(value.trim());
	}

	/**
	 * Returns def for a missing key; any other value is true only when it reads "true".
	 */
	public static boolean getBooleanProperty(Properties properties, String key, boolean def) {
		String value = properties.getProperty(key);
		if (value == null) {
			return def;
		}
		return Boolean.parseBoolean(value.trim());
	}

}
