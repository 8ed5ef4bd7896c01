/*
 * Expires passwords and records password history for users of a tenant through the current
 * Hibernate session. changePassword archives the current encoded password as a UserPassword row,
 * then stores the new encoded password and an optional expiry. getPasswords returns the current
 * password followed by the newest archived ones, so a caller can compare a candidate against
 * recent history. Expiry is marked by setting passwordExpireAt to the current time.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserPassword;
import optimus.webframework.security.password.PasswordEncoder;
import optimus.webframework.security.repository.UserPasswordDAO;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The user password DAO implementation.
 */
@Repository
public class UserPasswordDAOImpl implements UserPasswordDAO {
	
	@Autowired
	private SessionFactory sessionFactory;
	
	private final PasswordEncoder passwordEncoder = new PasswordEncoder();

	@Override
	public void expireAllPasswords(String tenantId) {
		Session session = sessionFactory.getCurrentSession();
		this.expireAllPasswords(session, tenantId);
	}
	
	private void expireAllPasswords(Session session, String tenantId) {

		// Fetch all users for the tenant.
		List<User> list = session.createCriteria(User.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		
		// Expire the passwords of all users.
		int count = 0;
		// One timestamp is shared by all users in this run.
		Date expireAt = new Date();
		for (User user : list) {
			user.setPasswordExpireAt(expireAt);
			session.update(user);
			count++;
			// Every 100 updates are flushed and the session cleared, which limits how many users
			// it holds at once.
			if (count % 100 == 0) { // Flush and clear the session in batches.
				session.flush();
				session.clear();
			}
		}
	}
	
	@Override
	public void expirePassword(String tenantId, String username) {
		Session session = sessionFactory.getCurrentSession();
		this.expirePassword(session, tenantId, username);
	}
	
	private void expirePassword(Session session, String tenantId, String username) {
				
		// Make sure the user exists.
        User user = this.getUser(session, tenantId, username);
        if (user == null) {
            throw new HibernateException("The user cannot be found.");
        }
        
        // Expire password by setting the expire date.
        user.setPasswordExpireAt(new Date());
        session.update(user);
	}
	
	@Override
	public void changePassword(String tenantId, String username, String password, int validityPeriod) {
		Session session = sessionFactory.getCurrentSession();
		this.changePassword(session, tenantId, username, password, validityPeriod);		
	}
	
	private void changePassword(Session session, String tenantId, String username, String password, int validityPeriod) {
		
		// Make sure the user exists.
        User user = this.getUser(session, tenantId, username);
        if (user == null) {
            throw new HibernateException("The user cannot be found.");
        }
        
		// Archive current password for 'this' user.
		Calendar calendar = Calendar.getInstance();
		UserPassword entry = new UserPassword();
		entry.setTenantId(user.getTenantId());
		entry.setUsername(user.getUsername());
        entry.setPassword(user.getPassword());
        entry.setCreatedAt(calendar.getTime());
        session.save(entry);
        
    	// Password expire date.
    	Date expireAt = null;
    	// validityPeriod counts days; zero or a negative value leaves the expiry null. Changed at
    	// time T with 90, it expires at T plus 90 days.
    	if (validityPeriod > 0) {
			calendar.add(Calendar.DAY_OF_YEAR, validityPeriod);
			expireAt = calendar.getTime();
		}
    	
    	// Change password.
    	user.setPassword(this.encodePassword(password));
    	user.setPasswordExpireAt(expireAt);
    	session.update(user);
	}
	
	@Override
	public List<String> getPasswords(String tenantId, String username, int maxResults) {
		Session session = sessionFactory.getCurrentSession();
		return this.getPasswords(session, tenantId, username, maxResults);
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getPasswords(Session session, String tenantId, String username, int maxResults) {
						
		List<String> result = new ArrayList<>();
		// maxResults 0 or a null username gives an empty list; a negative maxResults returns just
		// the current password.
		if (username == null || maxResults == 0) {
			return result;
		}
		
		// Password stored on the user object always 
		// counts as the youngest password.
		User user = this.getUser(session, tenantId, username);
		if (user == null) {
			return result;
		} else {
			// The current encoded password is always the first element when the user exists.
			result.add(user.getPassword());
		}
		
		// Get recent passwords (if any)
		if (maxResults > 1) {
			// maxResults 3 gives the current password plus up to two archived ones, newest first.
			List<UserPassword> list = session.createCriteria(UserPassword.class)
					.add(Restrictions.eq("tenantId", tenantId))
					.add(Restrictions.eq("username", username))
					.addOrder(Order.desc("createdAt"))
					.setMaxResults(maxResults-1)
					.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
					.list();
			
			for (UserPassword item : list) {
				result.add(item.getPassword());	
			}
		}
		
		return result;
	}
	
	/**
	 * Returns a user only when exactly one row matches the tenant and username.
	 */
	private User getUser (Session session, String tenantId, String username) {
		List<User> list = session.createCriteria(User.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("username", username))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}

	private String encodePassword(String password) {
		return this.passwordEncoder.encode(password);
	}
}
