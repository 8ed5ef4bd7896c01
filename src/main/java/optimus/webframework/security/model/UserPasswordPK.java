/*
 * Composite key class named by @IdClass on UserPassword, holding the same tenant id, username and
 * creation time. Field names and types have to stay aligned with the entity's @Id fields, and the
 * no-argument constructor lets the persistence provider build instances. Setters store empty
 * strings as null; the three-argument constructor does not.
 */
package optimus.webframework.security.model;

import java.io.Serializable;
import java.util.Date;

import optimus.webframework.core.utils.StringUtils;

public class UserPasswordPK implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields

	private String tenantId;
	private String username;
	private Date createdAt;

	// Constructors

	/** default constructor */
	public UserPasswordPK() {
	}

	/** full constructor */
	public UserPasswordPK(String tenantId, String username, Date createdAt) {
		this.tenantId = tenantId;
		this.username = username;
		this.createdAt = createdAt;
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

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Each non-null part adds hash*31 plus its own hash; with all three fields null the result
	 * stays 17.
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (username != null)
			hash = (31 * hash) + username.hashCode();
		if (createdAt != null)
			hash = (31 * hash) + createdAt.hashCode();
		return hash;
	}

	public boolean equals(Object object) {
		if (!(object instanceof UserPasswordPK))
			return false;

		UserPasswordPK other = (UserPasswordPK) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		// Two missing timestamps count as equal; one missing and one present never do.
		if (createdAt == null) {
			if (other.createdAt != null)
				return false;
		} else {
			if (other.createdAt == null)
				return false;
			if (!other.createdAt.equals(createdAt))
				return false;
		}

		return true;
	}

}
