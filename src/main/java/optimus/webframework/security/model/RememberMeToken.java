/*
 * Maps one row of OWF_REMEMBER_ME_TOKENS, keyed by series alone. It records which tenant and
 * username the remembered sign-in belongs to, the current token, when it was last used, and the
 * client's IP address and user agent. All accessors store and return values as given, with no
 * empty-to-null conversion.
 */
package optimus.webframework.security.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A remembered sign-in: the series stays fixed while the token changes on every use.
 */
@Entity
@Table(name = "OWF_REMEMBER_ME_TOKENS")
public class RememberMeToken implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The only key column, so a row is found by series, and its token can be replaced without
	 * changing the row's identity.
	 */
	@Id
	@Column(name = "RMT_SERIES")
	private String series = null;

	@Column(name = "RMT_TOKEN")
	private String token = null;

	/**
	 * Tenant and username are plain columns outside the key.
	 */
	@Column(name = "RMT_TENANTID")
	private String tenantId = null;

	@Column(name = "RMT_USERNAME")
	private String username = null;

	@Column(name = "RMT_LAST_USED")
	private Date lastUsed = null;

	@Column(name = "RMT_IP_ADDRESS")
	private String ipAddress = null;

	@Column(name = "RMT_USER_AGENT")
	private String userAgent = null;

	public String getSeries() {
		return series;
	}

	public void setSeries(String series) {
		this.series = series;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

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

	public Date getLastUsed() {
		return lastUsed;
	}

	public void setLastUsed(Date lastUsed) {
		this.lastUsed = lastUsed;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

}
