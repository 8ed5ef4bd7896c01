package optimus.webframework.security.repository;

import optimus.webframework.security.model.RememberMeToken;

public interface RememberMeTokenDAO {
	
	public RememberMeToken getToken(String series);
	
	public void createToken(RememberMeToken rememberMe);
	
	public void updateToken(RememberMeToken rememberMe);
	
	public void deleteToken(RememberMeToken rememberMe);
	
	/**
	 * Argument order here is user name first, then tenant, unlike the other lookups in this
	 * package.
	 */
	public void deleteTokens(String username, String tenant);
	
}
