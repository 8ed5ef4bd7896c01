/*
 * Maps one row of OWF_USER_SETTINGS as a value stored under a key for one user of one tenant.
 * Tenant, username and key together form the composite key described by UserSettingPK.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * One setting of a user, keyed by tenant, username and key.
 */
@Entity
@Table(name = "OWF_USER_SETTINGS")
@IdClass(UserSettingPK.class)
public class UserSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "UST_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "UST_USERNAME")
	private String username = null;

	@Id
	@Column(name = "UST_KEY")
	private String key = null;

	/**
	 * Only the value lies outside the key, so changing a setting rewrites this column, while a
	 * different key means a different row.
	 */
	@Column(name = "UST_VALUE")
	private String value = null;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
