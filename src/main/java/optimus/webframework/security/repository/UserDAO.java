package optimus.webframework.security.repository;

import java.util.List;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.security.model.User;

public interface UserDAO {
	
	/**
	 * The full flag of get and list also loads the groups and permissions; the changePassword flag
	 * of update also replaces the stored password.
	 */
	public User get(String tenantId, String username, boolean full);
	
	public void create(User user);
	
	public void delete(User user);
	
	public void update(User user, boolean changePassword);
	
	public void unlockAll(String tenantId);
	
	public void unlock(User user);
	
	public List<User> list(String tenantId, boolean full);
	
	public DataSourceResponse list(String tenantId, DataSourceRequest request);
	
}
