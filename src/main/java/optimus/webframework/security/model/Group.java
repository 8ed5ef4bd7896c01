/*
 * Maps a tenant's group to the table OWF_GROUPS, keyed by tenant id and group name through
 * GroupPK. Setters store empty strings as null, so an empty form field and a missing one look
 * alike to the database and to equals. The lists of user and permission names are transient, and
 * equality and the hash use only the two key fields.
 */
package optimus.webframework.security.model;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

import optimus.webframework.core.utils.StringUtils;

/**
 * A group of users of a tenant. Members and permissions are not stored here; the DAO fills them
 * on a full load.
 */
@Entity
@Table(name = "OWF_GROUPS")
@IdClass(GroupPK.class)
public class Group implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * With IdClass, these two key fields must match the fields of GroupPK in name and type.
	 */
	@Id
	@Column(name = "GRP_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "GRP_GROUPNAME")
	private String groupname = null;

	@Column(name = "GRP_DESCRIPTION")
	private String description = null;

	/**
	 * Stays null until set, not an empty list, so readers must check for null.
	 */
	@Transient
	private List<String> users = null;

	@Transient
	private List<String> permissions = null;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		// "" becomes null and is stored as a NULL column, while a blank such as "  " is kept as it
		// is.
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		if (description != null && description.length() == 0)
			description = null;
		this.description = description;
	}

	public List<String> getUsers() {
		return users;
	}

	public void setUsers(List<String> users) {
		this.users = users;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Uses the same two fields as equals, so groups that are equal by key hash alike. A null field
	 * is skipped: tenant "a" with no name gives 31 * 17 + 97 = 624.
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (groupname != null)
			hash = (31 * hash) + groupname.hashCode();
		return hash;
	}

	public boolean equals(Object object) {
		// instanceof also returns false for null.
		if (!(object instanceof Group))
			return false;

		Group other = (Group) object;

		// The comparison is null-safe, so two groups whose key fields are both null are equal.
		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(groupname, other.groupname))
			return false;
		return true;
	}

}
