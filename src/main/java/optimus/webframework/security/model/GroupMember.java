/*
 * Maps one row of OWF_GROUP_MEMBERS, which links a username to a group name within a tenant. All
 * three columns form the composite key described by GroupMemberPK. The setters turn an empty
 * string into null, but the three-argument constructor stores its values as given. equals and
 * hashCode both walk the fields in the order tenant, group, user, so equal objects hash alike.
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
 * A user's membership of a group; all three fields form the key, and equals and hashCode use them all.
 */
@Entity
@Table(name = "OWF_GROUP_MEMBERS")
@IdClass(GroupMemberPK.class)
public class GroupMember implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "GRM_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "GRM_GROUPNAME")
	private String groupname = null;

	@Id
	@Column(name = "GRM_USERNAME")
	private String username = null;

	public GroupMember() {
	}

	/**
	 * Stores the arguments unchanged, so an empty string stays empty here, unlike with the
	 * setters.
	 */
	public GroupMember(String tenantId, String groupname, String username) {
		this.tenantId = tenantId;
		this.groupname = groupname;
		this.username = username;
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

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		if (username != null && username.length() == 0)
			username = null;
		this.username = username;
	}

	/**
	 * Starts at 17 and folds in each non-null field as 31 * hash + field hash; with only username
	 * "u" set, the result is 31 * 17 + 117 = 644.
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (groupname != null)
			hash = (31 * hash) + groupname.hashCode();
		if (username != null)
			hash = (31 * hash) + username.hashCode();
		return hash;
	}

	/**
	 * A null argument fails the instanceof test and gives false; otherwise it returns false at the
	 * first field that differs.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof GroupMember))
			return false;

		GroupMember other = (GroupMember) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(groupname, other.groupname))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		return true;
	}

}
