/*
 * Pairs a tenant id with a username as one serializable key value, compared and hashed on both
 * fields. Setters turn an empty string into null before storing it, while the two-argument
 * constructor assigns its arguments as given.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import org.apache.commons.codec.binary.StringUtils;

public class UserPK implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields

	private String tenantId;
	private String username;

	// Constructors

	/** default constructor */
	public UserPK() {
	}

	/** full constructor */
	public UserPK(String tenantId, String username) {
		this.tenantId = tenantId;
		this.username = username;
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

	/**
	 * Each non-null field is folded in as hash*31 plus its own hash; a null field leaves the hash
	 * unchanged, so two null fields yield 17.
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (username != null)
			hash = (31 * hash) + username.hashCode();
		return hash;
	}

	/**
	 * The instanceof test also returns false for null, and the Commons Codec helper counts two
	 * null fields as equal.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof UserPK))
			return false;

		UserPK other = (UserPK) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		return true;
	}

}
