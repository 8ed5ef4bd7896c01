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
	 * getPasswords reads at most max passwords; changePassword lets the new one expire after
	 * validityPeriod days, or never when that is 0 or less.
	 */
	public void changePassword(String tenantId, String username, String password, int validityPeriod);
	
}
