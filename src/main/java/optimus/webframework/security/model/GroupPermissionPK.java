/*
 * Key class for GroupPermission. It has the same three fields and the same equals and hashCode
 * rules, so a key and an entity holding equal values hash alike.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import optimus.webframework.core.utils.StringUtils;

/**
 * Composite key of GroupPermission: tenant id, group name and permission.
 */
public class GroupPermissionPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tenantId;
	private String groupname;
	private String permission;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getPermission() {
		return permission;
	}

	/**
	 * These setters store values as given, so an empty permission stays empty here even though the
	 * entity setter would store null.
	 */
	public void setPermission(String permission) {
		this.permission = permission;
	}

	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (groupname != null)
			hash = (31 * hash) + groupname.hashCode();
		if (permission != null)
			hash = (31 * hash) + permission.hashCode();
		return hash;
	}

	/**
	 * Compares tenant, group and permission in turn and stops at the first difference; null or
	 * another type gives false.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof GroupPermissionPK))
			return false;

		GroupPermissionPK other = (GroupPermissionPK) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(groupname, other.groupname))
			return false;
		if (!StringUtils.equals(permission, other.permission))
			return false;
		return true;
	}

}
