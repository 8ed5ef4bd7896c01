/*
 * Maps one row of OWF_USER_PASSWORDS, a password stored for a user of a tenant, keyed by tenant
 * id, username and creation time. The three @Id fields must match UserPasswordPK by name and type
 * for the JPA @IdClass mapping to work. Identity in equals and hashCode uses the same three fields
 * and leaves out the password, so two entries that differ only in password text are equal.
 */
package optimus.webframework.security.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

import optimus.webframework.core.json.JsonDateDeserializer;
import optimus.webframework.core.json.JsonDateSerializer;
import optimus.webframework.core.utils.StringUtils;

/**
 * A stored password of a user, identified by tenant, username and creation
 * time.
 */

@Entity
@Table(name = "OWF_USER_PASSWORDS")
@IdClass(UserPasswordPK.class)
public class UserPassword implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "USP_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "USP_USERNAME")
	private String username = null;

	@Column(name = "USP_PASSWORD")
	private String password = null;

	/**
	 * Part of the key, so two passwords of one user need different timestamps; JSON reads and
	 * writes it through the project's date serializer pair.
	 */
	@Id
	@Column(name = "USP_CREATED_AT")
	@JsonSerialize(using = JsonDateSerializer.class)
	@JsonDeserialize(using = JsonDateDeserializer.class)
	private Date createdAt = null;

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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		if (password != null && password.length() == 0)
			password = null;
		this.password = password;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Mirrors equals by leaving the password out, so changing the password does not move the entry
	 * within a hash set.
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
		if (!(object instanceof UserPassword))
			return false;

		UserPassword other = (UserPassword) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		// A null createdAt equals only another null; otherwise both Dates must hold the same
		// millisecond instant.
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
