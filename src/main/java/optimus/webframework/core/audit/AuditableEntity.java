package optimus.webframework.core.audit;

/**
 * An entity whose changes can be recorded in the audit trail.
 */
public interface AuditableEntity {

	/**
	 * Creates an event that names this entity: its type and its key fields.
	 */
	AuditEvent createAuditEvent();

}
