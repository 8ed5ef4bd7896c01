/*
 * Key class named by GroupMember's IdClass. It holds the same three fields and computes equals and
 * hashCode over them in the same order and with the same formula, so an entity and its key with
 * equal values give equal hashes.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import optimus.webframework.core.utils.StringUtils;

/**
 * Composite key of GroupMember: tenant id, group name and username.
 */
public class GroupMemberPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tenantId;
	private String groupname;
	private String username;

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * Unlike the GroupMember setters, these store an empty string as given rather than as null.
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getGroupname() {
		return groupname;
	}

	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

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
	 * Returns false at the first field that differs, and for null or any other type.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof GroupMemberPK))
			return false;

		GroupMemberPK other = (GroupMemberPK) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(groupname, other.groupname))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		return true;
	}

}
