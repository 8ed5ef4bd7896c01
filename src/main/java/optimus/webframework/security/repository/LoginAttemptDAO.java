package optimus.webframework.security.repository;

/**
 * This DAO handles the storage of security login attempts (number of wrong password attempts per user name).
 * 
 */
public interface LoginAttemptDAO {
	
	/**
	 * Failed attempts are counted per tenant and user name pair.
	 */
	public int getFailedAttempts(String tenantId, String username);
	
	public void resetFailedAttempts(String tenantId, String username);
	
	public int increaseFailedAttempts(String tenantId, String username, int max);
	
}
