package optimus.webframework.core.permission;

/**
 * The permissions of one part of the application, declared by that application as a bean.
 */
public class PermissionScheme {

	private final Permission[] permissions;

	public PermissionScheme(Permission... permissions) {
		this.permissions = permissions;
	}

	public Permission[] getPermissions() {
		return permissions;
	}

}
