package optimus.webframework.core.permission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Gathers the application's permission schemes and the management security roles.
 */
@Component
public class PermissionRegistry {

	@Autowired(required = false)
	private List<PermissionScheme> permissionSchemes = new ArrayList<PermissionScheme>();

	@Value("${management.security.roles:}")
	private String[] managementSecurityRoles;

	/**
	 * Finds a permission at any depth of any scheme; null when none has the id.
	 */
	public Permission getPermission(String id) {
		for (PermissionScheme scheme : permissionSchemes) {
			Permission permission = find(scheme.getPermissions(), id);
			if (permission != null) {
				return permission;
			}
		}
		return null;
	}

	/**
	 * Every scheme, or only those holding permissions when withPermissionsOnly is set; a new list
	 * that the caller may change when copy is set, else a read-only one.
	 */
	public List<PermissionScheme> getPermissionSchemes(boolean withPermissionsOnly, boolean copy) {
		List<PermissionScheme> result = new ArrayList<PermissionScheme>();
		for (PermissionScheme scheme : permissionSchemes) {
			if (!withPermissionsOnly || scheme.getPermissions().length > 0) {
				result.add(scheme);
			}
		}
		return copy ? result : Collections.unmodifiableList(result);
	}

	/**
	 * The roles listed in the setting management.security.roles.
	 */
	public List<String> getManagementSecurityRoles() {
		return Arrays.asList(managementSecurityRoles);
	}

	private Permission find(Permission[] permissions, String id) {
		for (Permission permission : permissions) {
			if (permission.getId().equals(id)) {
				return permission;
			}
			Permission child = find(permission.getChildPermissions(), id);
			if (child != null) {
				return child;
			}
		}
		return null;
	}

}
