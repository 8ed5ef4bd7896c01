/*
 * Combines tenant id, username and a setting key into one serializable value, compared and hashed
 * over all three strings. Setters turn an empty string into null, while the three-argument
 * constructor assigns its arguments unchanged, so values built each way from "" do not compare
 * equal.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import org.apache.commons.codec.binary.StringUtils;

public class UserSettingPK implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields

	private String tenantId;
	private String username;
	private String key;

	// Constructors

	/** default constructor */
	public UserSettingPK() {
	}

	/** full constructor */
	public UserSettingPK(String tenantId, String username, String key) {
		this.tenantId = tenantId;
		this.username = username;
		this.key = key;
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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		if (key != null && key.length() == 0)
			key = null;
		this.key = key;
	}

	/**
	 * A null part is skipped instead of mixed in, so with all three fields null the hash is 17.
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (username != null)
			hash = (31 * hash) + username.hashCode();
		if (key != null)
			hash = (31 * hash) + key.hashCode();
		return hash;
	}

	/**
	 * Uses the Commons Codec StringUtils.equals, which treats two nulls as equal.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof UserSettingPK))
			return false;

		UserSettingPK other = (UserSettingPK) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		if (!StringUtils.equals(key, other.key))
			return false;
		return true;
	}

}
