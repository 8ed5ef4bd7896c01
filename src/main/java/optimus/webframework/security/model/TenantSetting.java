/*
 * Maps one row of OWF_TENANT_SETTINGS as a value under a key within one tenant. Tenant and key
 * together form the composite key described by TenantSettingPK.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * One setting of a tenant, keyed by tenant and key.
 */
@Entity
@Table(name = "OWF_TENANT_SETTINGS")
@IdClass(TenantSettingPK.class)
public class TenantSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "TNS_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "TNS_KEY")
	private String key = null;

	@Column(name = "TNS_VALUE")
	private String value = null;

	public String getTenantId() {
		return tenantId;
	}

	/**
	 * The setters store values as given; unlike Tenant's, they do not turn an empty string into
	 * null.
	 */
	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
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
