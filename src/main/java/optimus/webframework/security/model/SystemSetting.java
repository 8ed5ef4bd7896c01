/*
 * Maps one row of OWF_SYSTEM_SETTINGS as a key and value pair with no tenant column, so each key
 * has at most one row for the whole system.
 */
package optimus.webframework.security.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One setting of the whole system, keyed by its key.
 */
@Entity
@Table(name = "OWF_SYSTEM_SETTINGS")
public class SystemSetting implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "SYS_KEY")
	private String key = null;

	/**
	 * Stored as given and may be null.
	 */
	@Column(name = "SYS_VALUE")
	private String value = null;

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
