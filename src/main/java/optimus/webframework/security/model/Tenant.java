/*
 * Maps one row of OWF_TENANTS, keyed by tenant id, with a display name, a description and an
 * enabled flag.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A tenant: its users, groups and settings are kept apart from every other tenant's.
 */
@Entity
@Table(name = "OWF_TENANTS")
public class Tenant implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "TNT_TENANTID")
	private String tenantId = null;

	/**
	 * Stored apart from the id; like the id and the description, it becomes null when its setter
	 * receives an empty string.
	 */
	@Column(name = "TNT_TENANTNAME")
	private String tenantName = null;

	@Column(name = "TNT_DESCRIPTION")
	private String description = null;

	/**
	 * A new object starts enabled until set otherwise.
	 */
	@Column(name = "TNT_ENABLED")
	private boolean enabled = true;

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		// Each string setter here turns an empty string into null, so an empty input is stored as
		// no value.
		if (tenantId != null && tenantId.length() == 0)
			tenantId = null;
		this.tenantId = tenantId;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		if (tenantName != null && tenantName.length() == 0)
			tenantName = null;
		this.tenantName = tenantName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		if (description != null && description.length() == 0)
			description = null;
		this.description = description;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
