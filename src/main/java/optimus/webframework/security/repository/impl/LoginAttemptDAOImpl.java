/*
 * Tracks failed logins per tenant and username in LoginAttempt rows and mirrors the count onto the
 * matching User's lock timestamp. Each public method takes the current Hibernate session from the
 * injected factory and hands it to a private overload, so the work joins the context the caller
 * already has open. Increasing the count creates or bumps the row, then locks or unlocks the user
 * against the given limit. Resetting deletes the row and clears the lock. Both lookups give null
 * unless exactly one row matches.
 */
package optimus.webframework.security.repository.impl;

import java.util.Date;
import java.util.List;

import optimus.webframework.security.model.LoginAttempt;
import optimus.webframework.security.model.User;
import optimus.webframework.security.repository.LoginAttemptDAO;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class LoginAttemptDAOImpl implements LoginAttemptDAO {

	@Autowired
	private SessionFactory sessionFactory;

	@Override
	public int getFailedAttempts(String tenantId, String username) {
		Session session = sessionFactory.getCurrentSession();
		return getFailedAttempts(session, tenantId, username);
	}

	/**
	 * Returns 0 when no single row matches, so a user who has never failed reads as having a clean
	 * slate.
	 */
	private int getFailedAttempts(Session session, String tenantId, String username) {

		LoginAttempt attempt = getUserAttempt(session, tenantId, username);
		if (attempt == null) {
			return 0;
		}
		return attempt.getAttempts();
	}

	@Override
	public void resetFailedAttempts(String tenantId, String username) {
		Session session = sessionFactory.getCurrentSession();
		resetFailedAttempts(session, tenantId, username);
	}

	/**
	 * Deleting the row instead of zeroing it means the next failure goes through the create branch
	 * and starts again at 1.
	 */
	private void resetFailedAttempts(Session session, String tenantId, String username) {

		LoginAttempt attempt = getUserAttempt(session, tenantId, username);
		if (attempt != null) {
			session.delete(attempt);
		}

		User user = getUser(session, tenantId, username);
		if (user != null) {
			user.setAccountLockedAt(null);
			session.update(user);
		}
	}

	@Override
	public int increaseFailedAttempts(String tenantId, String username, int maxAttempts) {
		Session session = sessionFactory.getCurrentSession();
		return increaseFailedAttempts(session, tenantId, username, maxAttempts);
	}

	/**
	 * Example with maxAttempts 3: the first failure saves a row with 1 and the second bumps it to
	 * 2, and both leave the lock empty. The third failure reaches 3 and locks the user at the
	 * current time. Later failures keep the lock but move its timestamp to the newest failure.
	 */
	private int increaseFailedAttempts(Session session, String tenantId, String username, int maxAttempts) {

		// One timestamp serves both the attempt row and the lock so the two always agree.
		Date date = new Date();

		LoginAttempt attempt = getUserAttempt(session, tenantId, username);
		if (attempt != null) {
			attempt.setAttempts(attempt.getAttempts() + 1);
			attempt.setModifiedAt(date);
			session.update(attempt);

		} else {
			attempt = new LoginAttempt();
			attempt.setTenantId(tenantId);
			attempt.setUsername(username);
			attempt.setAttempts(1);
			attempt.setCreatedAt(date);
			session.save(attempt);
		}

		User user = getUser(session, tenantId, username);
		// A missing or ambiguous user still has the attempt counted; only the lock update is
		// skipped.
		if (user != null) {

			if (attempt.getAttempts() < maxAttempts) {
				user.setAccountLockedAt(null);
			} else {
				user.setAccountLockedAt(date);
			}

			session.update(user);
		}

		return attempt.getAttempts();
	}

	/**
	 * Zero matches and several matches both yield null, so duplicate users are treated like an
	 * absent one.
	 */
	private User getUser(Session session, String tenantId, String username) {

		@SuppressWarnings("unchecked")
		List<User> list = session.createCriteria(User.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("username", username))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}

	private LoginAttempt getUserAttempt(Session session, String tenantId, String username) {

		@SuppressWarnings("unchecked")
		List<LoginAttempt> list = session.createCriteria(LoginAttempt.class)
				// restrictions
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("username", username))
				// result transformer
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}
}
