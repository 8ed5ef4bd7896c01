/*
 * Declares storage of RememberMeToken objects: read one by its series, create, update or delete a
 * given token, or delete tokens by tenant and user name.
 */
package optimus.webframework.security.repository;

import optimus.webframework.security.model.RememberMeToken;

public interface RememberMeTokenDAO {
	
	public RememberMeToken getToken(String series);
	
	public void createToken(RememberMeToken rememberMe);
	
	public void updateToken(RememberMeToken rememberMe);
	
	public void deleteToken(RememberMeToken rememberMe);
	
	public void deleteTokens(String tenantId, String username);
	
}
