/*
 * Maps one row of OWF_USERS, keyed by tenant and username through UserPK. It holds the stored
 * password, name parts, email, status flags, expiry and lock dates, and a session limit. The group
 * and permission lists are transient, so they stay null until a caller sets them. The status
 * methods work out the locked and expired states from the dates at call time. equals and hashCode
 * rely on the two key fields only, so users with the same tenant and username are equal whatever
 * their other fields hold.
 */
package optimus.webframework.security.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;
import javax.persistence.Transient;

import optimus.webframework.core.utils.StringUtils;

/**
 * A user of a tenant, identified by tenant and username. Groups and permissions are not stored
 * here; the DAO fills them on a full load.
 */
@Entity
@Table(name = "OWF_USERS")
@IdClass(UserPK.class)
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "USR_TENANTID")
	private String tenantId = null;

	@Id
	@Column(name = "USR_USERNAME")
	private String username = null;

	@Column(name = "USR_PASSWORD")
	private String password = null;

	@Column(name = "USR_FULLNAME")
	private String fullname = null;

	@Column(name = "USR_FIRSTNAME")
	private String firstname = null;

	@Column(name = "USR_LASTNAME")
	private String lastname = null;

	@Column(name = "USR_EMAIL")
	private String email = null;

	/**
	 * A new object starts enabled, with no lock or expiry dates, so it is neither locked nor
	 * expired until dates are set.
	 */
	@Column(name = "USR_ACCOUNT_ENABLED")
	private boolean accountEnabled = true;

	/**
	 * Only presence matters to isAccountLocked; the date itself is never compared with the clock.
	 */
	@Column(name = "USR_ACCOUNT_LOCKED_AT")
	private Date accountLockedAt = null;

	@Column(name = "USR_ACCOUNT_EXPIRE_AT")
	private Date accountExpireAt = null;

	@Column(name = "USR_PASSWORD_EXPIRE_AT")
	private Date passwordExpireAt = null;

	/**
	 * Defaults to 0; nothing here gives that value a meaning or checks its range.
	 */
	@Column(name = "USR_MAX_SESSIONS")
	private int maxSessions = 0;

	/**
	 * Not mapped to a column, so the persistence layer neither loads nor saves it.
	 */
	@Transient
	private List<String> groups = null;

	@Transient
	private List<String> permissions = null;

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

	/**
	 * Stored as given, without the empty-to-null conversion that the other string setters apply.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		if (fullname != null && fullname.length() == 0)
			fullname = null;
		this.fullname = fullname;
	}

	public String getFirstname() {
		return firstname;
	}

	public void setFirstname(String firstname) {
		if (firstname != null && firstname.length() == 0)
			firstname = null;
		this.firstname = firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public void setLastname(String lastname) {
		if (lastname != null && lastname.length() == 0)
			lastname = null;
		this.lastname = lastname;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		if (email != null && email.length() == 0)
			email = null;
		this.email = email;
	}

	public boolean isAccountEnabled() {
		return accountEnabled;
	}

	public void setAccountEnabled(boolean accountEnabled) {
		this.accountEnabled = accountEnabled;
	}

	public Date getAccountLockedAt() {
		return accountLockedAt;
	}

	public void setAccountLockedAt(Date accountLockedAt) {
		this.accountLockedAt = accountLockedAt;
	}

	public Date getAccountExpireAt() {
		return accountExpireAt;
	}

	public void setAccountExpireAt(Date accountExpireAt) {
		this.accountExpireAt = accountExpireAt;
	}

	public Date getPasswordExpireAt() {
		return passwordExpireAt;
	}

	public void setPasswordExpireAt(Date passwordExpireAt) {
		this.passwordExpireAt = passwordExpireAt;
	}

	public int getMaxSessions() {
		return maxSessions;
	}

	public void setMaxSessions(int maxSessions) {
		this.maxSessions = maxSessions;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<String> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Locked while a lock date is set.
	 */
	public boolean isAccountLocked() {
		return accountLockedAt != null;
	}

	/**
	 * Expired once the account expiry date is reached.
	 */
	public boolean isAccountExpired() {
		return isReached(accountExpireAt);
	}

	/**
	 * Expired once the password expiry date is reached.
	 */
	public boolean isPasswordExpired() {
		return isReached(passwordExpireAt);
	}

	/**
	 * True when the date is set and now is not before it. An expiry at exactly the current instant
	 * already counts as reached, and a null date never does.
	 */
	private static boolean isReached(Date date) {
		return date != null && !new Date().before(date);
	}

	/**
	 * Uses only tenant and username, matching equals; with only username "u" set, the hash is 31 *
	 * 17 + 117 = 644.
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
	 * Null or another type gives false; password, names, dates and lists play no part.
	 */
	public boolean equals(Object object) {
		if (!(object instanceof User))
			return false;

		User other = (User) object;

		if (!StringUtils.equals(tenantId, other.tenantId))
			return false;
		if (!StringUtils.equals(username, other.username))
			return false;
		return true;
	}

}
