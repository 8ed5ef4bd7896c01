package optimus.webframework.core.audit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Names the entity an audited change applies to: its type and its key fields, in the order they
 * were added.
 */
public class AuditEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private String entityType;

	private final Map<String, Object> entityIds = new LinkedHashMap<String, Object>();

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}

	public void addEntityId(String name, Object value) {
		entityIds.put(name, value);
	}

}
