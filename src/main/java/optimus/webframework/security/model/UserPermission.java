/*
 * Maps one row of OWF_USER_PERMISSIONS granting a named permission to a user of a tenant, keyed by
 * tenant id, username and permission through UserPermissionPK. Creation time and creator are
 * persisted columns, while the modification pair is held only in memory and left out of JSON. As
 * an AuditableEntity it builds an AuditEvent tagged with its class name and its three key values.
 * Equality and hash use just the key fields, so the audit metadata never affects identity.
 */
package optimus.webframework.security.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

import optimus.webframework.core.audit.AuditEvent;
import optimus.webframework.core.audit.AuditableEntity;
import optimus.webframework.core.utils.StringUtils;

@Entity
@Table(name = "OWF_USER_PERMISSIONS")
@IdClass(UserPermissionPK.class)
public class UserPermission implements AuditableEntity, Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "UPM_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "UPM_USERNAME")
	private String username = null;

	@Id
	@Column(name = "UPM_PERMISSION")
	private String permission = null;

	@Column(name = "UPM_CREATED_AT")
	private Date createdAt = null;

	@Column(name = "UPM_CREATED_BY")
	private String createdBy = null;

	@Transient
	@JsonIgnore
	private Date modifiedAt = null;

	@Transient
	@JsonIgnore
	private String modifiedBy = null;

	public UserPermission() {
	}

	/**
	 * Sets only the key fields and stores them as given, without turning empty strings into null
	 * as the setters do.
	 */
	public UserPermission(String tenantId, String username, String permission) {
		this.tenantId = tenantId;
		this.username = username;
		this.permission = permission;
	}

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

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		if (permission != null && permission.length() == 0)
			permission = null;
		this.permission = permission;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		if (createdBy != null && createdBy.length() == 0)
			createdBy = null;
		this.createdBy = createdBy;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public void setModifiedBy(String modifiedBy) {
		if (modifiedBy != null && modifiedBy.length() == 0)
			modifiedBy = null;
		this.modifiedBy = modifiedBy;
	}

	/**
	 * Builds a fresh event on each call; the type is the runtime simple class name, so a subclass
	 * would report its own name, and ids are added as tenantId, username, permission.
	 */
	public AuditEvent createAuditEvent() {
		AuditEvent event = new AuditEvent();
		event.setEntityType(this.getClass().getSimpleName());
		event.addEntityId("tenantId", tenantId);
		event.addEntityId("username", username);
		event.addEntityId("permission", permission);
		return event;
	}

	/**
	 * Same scheme and field order as UserPermissionPK, so an entity and a key with equal fields
	 * produce equal hashes.
	 */
	public int hashCode() {
		int hash = 17;
		if (tenantId != null)
			hash = (31 * hash) + tenantId.hashCode();
		if (username != null)
			hash = (31 * hash) + username.hashCode();
		if (permission != null)
			hash = (31 * hash) + permission.hashCode();
		return hash;
	}

	public boolean equals(Object object) {
		if (!(object instanceof UserPermission))
			return false;

		UserPermission other = (UserPermission) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		if (!StringUtils.equals(permission, other.permission))
			return false;
		return true;
	}

}
