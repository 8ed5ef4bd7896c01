/*
 * Composite key class named by @IdClass on UserPermission, carrying tenant id, username and
 * permission. Its field names and types must match the entity's @Id fields, and equals and
 * hashCode compare all three. Setters store empty strings as null; the constructor keeps its
 * arguments unchanged.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import optimus.webframework.core.utils.StringUtils;

public class UserPermissionPK implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields

	private String tenantId;
	private String username;
	private String permission;

	// Constructors

	/** default constructor */
	public UserPermissionPK() {
	}

	/** full constructor */
	public UserPermissionPK(String tenantId, String username, String permission) {
		this.tenantId = tenantId;
		this.username = username;
		this.permission = permission;
	}

	// Properties

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		if (tenantId != null && tenantId.length() == 0)
			tenantId = null;
		this.tenantId = tenantId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		if (username != null && username.length() == 0)
			username = null;
		this.username = username;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		if (permission != null && permission.length() == 0)
			permission = null;
		this.permission = permission;
	}

	/**
	 * Only non-null parts contribute: with just permission "a" set the result is 17*31+97 = 624,
	 * the same as with just tenantId "a".
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (username != null)
			hash = (31 * hash) + username.hashCode();
		if (permission != null)
			hash = (31 * hash) + permission.hashCode();
		return hash;
	}

	/**
	 * Rejects null and other types through instanceof before the cast; fields are compared in
	 * declaration order and the first mismatch returns false.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof UserPermissionPK))
			return false;

		UserPermissionPK other = (UserPermissionPK) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		if (!StringUtils.equals(permission, other.permission))
			return false;
		return true;
	}

}
