/*
 * Two-part key of tenant id and group name, compared and hashed over both fields in that order.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import optimus.webframework.core.utils.StringUtils;

/**
 * Composite key of a group: tenant id plus group name.
 */
public class GroupPK implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tenantId;
	private String groupname;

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

	/**
	 * Null fields are skipped; with only groupname "g" set, the hash is 31 * 17 + 103 = 630.
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (groupname != null)
			hash = (31 * hash) + groupname.hashCode();
		return hash;
	}

	/**
	 * Null or another type gives false; otherwise both fields must match.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof GroupPK))
			return false;

		GroupPK other = (GroupPK) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(groupname, other.groupname))
			return false;
		return true;
	}

}
