package optimus.webframework.security.repository;

import java.util.List;

/**
 * This interface represents the operations to manage users passwords.
 */
public interface UserPasswordDAO {
	
	/**
	 * Expiry works for a whole tenant at once or for a single user.
	 */
	public void expireAllPasswords(String tenantId);
	
	public void expirePassword(String tenantId, String username);
	
	public List<String> getPasswords(String tenantId, String username, int max);
	
	/**
	 * Both password calls take an extra count, max for reading and passwordHistory for changing.
	 */
	public void changePassword(String tenantId, String username, String password, int passwordHistory);
	
}
