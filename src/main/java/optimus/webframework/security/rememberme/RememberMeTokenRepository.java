/*
 * Service layer over RememberMeTokenDAO that PersistentRememberMeServices uses to look up, create,
 * update and delete remember-me records by series. Each call passes its arguments unchanged to the
 * DAO under the project's read-only or read-write transaction annotation.
 */
package optimus.webframework.security.rememberme;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.model.RememberMeToken;
import optimus.webframework.security.repository.RememberMeTokenDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RememberMeTokenRepository {
	@Autowired
	private RememberMeTokenDAO dao;

	@TransactionalReadOnly
	public RememberMeToken getToken(final String series) {
		return this.dao.getToken(series);
	}

	@TransactionalReadWrite
	public void createToken(final RememberMeToken token) {
		this.dao.createToken(token);
	}

	@TransactionalReadWrite
	public void updateToken(final RememberMeToken token) {
		this.dao.updateToken(token);
	}

	@TransactionalReadWrite
	public void deleteToken(final RememberMeToken token) {
		this.dao.deleteToken(token);
	}

	/**
	 * Takes a tenant and username instead of a single token and passes both straight to the DAO.
	 */
	@TransactionalReadWrite
	public void deleteTokens(final String tenantId, final String username) {
		this.dao.deleteTokens(tenantId, username);
	}
}
