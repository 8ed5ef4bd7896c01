/*
 * Maps one row of OWF_GROUP_PERMISSIONS, which grants a permission string to a group name within a
 * tenant; all three columns form the key described by GroupPermissionPK. The setters turn an empty
 * string into null, but the three-argument constructor keeps its values as given. equals and
 * hashCode use the fields in the order tenant, group, permission, so equal objects hash alike.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import optimus.webframework.core.utils.StringUtils;

/**
 * A permission granted to a group; all three fields form the key, and equals and hashCode use them all.
 */
@Entity
@Table(name = "OWF_GROUP_PERMISSIONS")
@IdClass(GroupPermissionPK.class)
public class GroupPermission implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "GPM_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "GPM_GROUPNAME")
	private String groupname = null;

	@Id
	@Column(name = "GPM_PERMISSION")
	private String permission = null;

	public GroupPermission() {
	}

	/**
	 * There is no empty-to-null conversion here, so an entity built with "" differs from one whose
	 * setters were given "".
	 */
	public GroupPermission(String tenantId, String groupname, String permission) {
		this.tenantId = tenantId;
		this.groupname = groupname;
		this.permission = permission;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		if (tenantId != null && tenantId.length() == 0)
			tenantId = null;
		this.tenantId = tenantId;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		if (groupname != null && groupname.length() == 0)
			groupname = null;
		this.groupname = groupname;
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
	 * Each non-null field adds 31 * hash + its hash, starting from 17; tenant "t" alone gives 527
	 * + 116 = 643.
	 */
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
	 * Null or another type yields false before any field is read; otherwise it stops at the first
	 * field that differs.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof GroupPermission))
			return false;

		GroupPermission other = (GroupPermission) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(groupname, other.groupname))
			return false;
		if (!StringUtils.equals(permission, other.permission))
			return false;
		return true;
	}

}
