/*
 * Stores persistent login tokens keyed by their series value. Public methods fetch the current
 * Hibernate session and delegate to private overloads. Every single-token write first looks the
 * series up through the shared getToken query. So creation refuses a series already stored, and
 * updates and single deletes act on the stored instance rather than the one passed in. Bulk
 * deletion removes every token of a tenant and username.
 */
package optimus.webframework.security.repository.impl;

import java.util.List;

import optimus.webframework.security.model.RememberMeToken;
import optimus.webframework.security.repository.RememberMeTokenDAO;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class RememberMeTokenDAOImpl implements RememberMeTokenDAO {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public RememberMeToken getToken(String series) {
		Session session = sessionFactory.getCurrentSession();
		return getToken(session, series);
	}

	/**
	 * Returns null both when no token has the series and when more than one does, so to every
	 * caller here a duplicated series looks absent.
	 */
	private RememberMeToken getToken(Session session, String series) {

		@SuppressWarnings("unchecked")
		List<RememberMeToken> list = session.createCriteria(RememberMeToken.class)
				// restrictions
				.add(Restrictions.eq("series", series))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}

	@Override
	public void createToken(RememberMeToken token) {
		Session session = sessionFactory.getCurrentSession();
		createToken(session, token);
	}

	/**
	 * A null token is ignored silently; a series already present aborts with HibernateException
	 * before anything is saved.
	 */
	private void createToken(Session session, RememberMeToken token) {

		if (token == null) {
			return;
		}

		RememberMeToken existing = getToken(session, token.getSeries());
		if (existing != null) {
			throw new HibernateException("The token's series already exists");
		}

		session.save(token);
	}

	@Override
	public void updateToken(RememberMeToken token) {
		Session session = sessionFactory.getCurrentSession();
		updateToken(session, token);
	}

	/**
	 * Only the token value, last-used time, IP address and user agent are copied onto the stored
	 * row; its series and other fields keep their stored values.
	 */
	private void updateToken(Session session, RememberMeToken token) {

		if (token == null) {
			return;
		}

		RememberMeToken existing = getToken(session, token.getSeries());
		if (existing == null) {
			throw new HibernateException("The token's series cannot be found");
		}

		existing.setToken(token.getToken());
		existing.setLastUsed(token.getLastUsed());
		existing.setIpAddress(token.getIpAddress());
		existing.setUserAgent(token.getUserAgent());

		session.save(existing);
	}

	@Override
	public void deleteToken(RememberMeToken token) {
		Session session = sessionFactory.getCurrentSession();
		deleteToken(session, token);
	}

	/**
	 * Deleting the looked-up instance instead of the argument lets callers pass any object that
	 * carries the series. An unknown series is a no-op.
	 */
	private void deleteToken(Session session, RememberMeToken token) {

		if (token == null) {
			return;
		}

		RememberMeToken existing = getToken(session, token.getSeries());
		if (existing == null) {
			return;
		}

		session.delete(existing);
	}

	@Override
	public void deleteTokens(String tenantId, String username) {
		Session session = sessionFactory.getCurrentSession();
		deleteTokens(session, tenantId, username);
	}

	private void deleteTokens(Session session, String tenantId, String username) {

		// Both owner keys must be present; if either is null, nothing is deleted.
		if (tenantId == null) {
			return;
		}

		if (username == null) {
			return;
		}

		@SuppressWarnings("unchecked")
		List<RememberMeToken> list = session.createCriteria(RememberMeToken.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("username", username))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();

		// Deletes are queued per entity in the current session and reach the database when it
		// flushes.
		for (RememberMeToken token : list) {
			session.delete(token);
		}
	}
}
