/*
 * Holds setting name constants; the class keeps no instance state.
 */
package optimus.webframework.security.model;

public class UserSettings {

	public static final String PROFILE_IMAGE = "profile.image";

}
