/*
 * Pairs a tenant id with a key as one serializable value whose equality and hash depend on both
 * strings. Setters store an empty string as null, while the two-argument constructor keeps its
 * arguments as given.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import org.apache.commons.codec.binary.StringUtils;

public class TenantSettingPK implements Serializable {

	private static final long serialVersionUID = 1L;

	// Fields

	private String tenantId;
	private String key;

	// Constructors

	/** default constructor */
	public TenantSettingPK() {
	}

	/** full constructor */
	public TenantSettingPK(String tenantId, String key) {
		this.tenantId = tenantId;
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

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		if (key != null && key.length() == 0)
			key = null;
		this.key = key;
	}

	/**
	 * Null fields are skipped, not mixed in, so tenantId "a" with a null key and a null tenantId
	 * with key "a" both hash to 17*31+97 = 624, though equals tells them apart.
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (key != null)
			hash = (31 * hash) + key.hashCode();
		return hash;
	}

	public boolean equals(Object object) {
		if (!(object instanceof TenantSettingPK))
			return false;

		TenantSettingPK other = (TenantSettingPK) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(key, other.key))
			return false;
		return true;
	}

}
