/*
 * Adds, removes and queries UserPermission rows, keyed by tenant, username and permission, through
 * the current Hibernate session. Adding skips rows that already exist and throws for a new row
 * whose user cannot be found. Deleting skips rows that are not stored. The lookups return null
 * rather than an empty list when a key is null or the username list is empty.
 */
package optimus.webframework.security.repository.impl;

import java.util.List;

import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserPermission;
import optimus.webframework.security.repository.UserPermissionDAO;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class UserPermissionDAOImpl implements UserPermissionDAO {
	
	@Autowired
	private SessionFactory sessionFactory;
	
	@Override
	public void addPermissions(List<UserPermission> permissions) {
		if (permissions == null) {
			return;
		}
		Session session = sessionFactory.getCurrentSession();
		for (UserPermission permission : permissions) {
			// A row that already exists is skipped without checking that its user still exists.
			UserPermission existing = getPermission(session, permission.getTenantId(), permission.getUsername(), permission.getPermission());
			if (existing == null) {
				User user = getUser(session, permission.getTenantId(), permission.getUsername());
				if (user == null) {
					// Processing stops at the first new row whose user is missing; rows before it
					// in the list were already passed to save.
					throw new HibernateException("The user '" + permission.getUsername() + "' no longer exists.");
				}				
				session.save(permission);
			}	
	    }		
	}

	@Override
	public void deletePermissions(List<UserPermission> permissions) {
		if (permissions == null) {
			return;
		}
		Session session = sessionFactory.getCurrentSession();
		for (UserPermission permission : permissions) {
			UserPermission existing = getPermission(session, permission.getTenantId(), permission.getUsername(), permission.getPermission());
			if (existing != null) {
				// Deletes the loaded row rather than the object passed in.
				session.delete(existing);
			}
	    }
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<UserPermission> getPermissions(String tenantId) {		
		if (tenantId == null) {
			return null;
		}
		return sessionFactory.getCurrentSession()
				.createCriteria(UserPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	@SuppressWarnings("unchecked")
	@Transactional(readOnly=true)
	@Override
	public List<UserPermission> getPermissions(String tenantId, String username) {
		if (tenantId == null || username == null) {
			return null;
		}
		return sessionFactory.getCurrentSession()
				.createCriteria(UserPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("username", username))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<UserPermission> getPermissions(String tenantId, List<String> usernames) {
		// An empty username list gives null instead of running an IN query over no values.
		if (tenantId == null || usernames == null || usernames.size() == 0) {
			return null;
		}
		return sessionFactory.getCurrentSession()
				.createCriteria(UserPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.in("username", usernames))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	private User getUser(Session session, String tenantId, String username) {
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
	
	private UserPermission getPermission(Session session, String tenantId, String username, String permission) {
		List<UserPermission> list = session.createCriteria(UserPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("username", username))
				.add(Restrictions.eq("permission", permission))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		// Returns a row only when exactly one matches the tenant, username and permission;
		// otherwise null.
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}
}
