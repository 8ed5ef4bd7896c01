/*
 * Maps one row of OWF_USER_ATTEMPTS, keyed by tenant and username through the same UserPK key
 * class as User. It holds a failure counter with creation and modification times.
 */
package optimus.webframework.security.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

/**
 * The count of a user's failed sign-ins since the last reset.
 */
@Entity
@Table(name = "OWF_USER_ATTEMPTS")
@IdClass(UserPK.class)
public class LoginAttempt implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "UAT_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "UAT_USERNAME")
	private String username = null;

	/**
	 * Starts at 0 for a new object; the setter does no range check, so any int is kept.
	 */
	@Column(name = "UAT_ATTEMPTS")
	private int attempts = 0;

	/**
	 * Set only through its setter; nothing in this class fills it on its own.
	 */
	@Column(name = "UAT_CREATED_AT")
	private Date createdAt = null;

	@Column(name = "UAT_MODIFIED_AT")
	private Date modifiedAt = null;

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

	public int getAttempts() {
		return attempts;
	}

	public void setAttempts(int attempts) {
		this.attempts = attempts;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * The time of the last failure; the first failure sets only the creation time.
	 */
	public Date getModifiedAt() {
		// Falls back to the creation time when no modification time is set, and gives null when
		// neither is set.
		return modifiedAt != null ? modifiedAt : createdAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

}
