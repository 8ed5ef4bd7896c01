/*
 * Adds, deletes and reads GroupPermission rows, each identified by tenant id, group name and
 * permission string, in the session factory's current session. Each write first looks the row up
 * by those three values: adding skips rows already stored and rejects rows whose group no longer
 * exists, while deleting removes only rows it finds. Permission strings are stored exactly as
 * given, with no expansion to parent permissions. Reads return null when the tenant or group
 * arguments are null or the group list is empty.
 */
package optimus.webframework.security.repository.impl;

import java.util.List;

import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.GroupPermission;
import optimus.webframework.security.repository.GroupPermissionDAO;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GroupPermissionDAOImpl implements GroupPermissionDAO {
	
	/**
	 * Source of the current session for every query in this class.
	 */
	@Autowired
	private SessionFactory sessionFactory;
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupPermissionDAO#addPermissions(java.util.List)
	 */
	@Override
	public void addPermissions(List<GroupPermission> permissions) {
		// A null list is a no-op; an empty list runs the loop zero times.
		if (permissions == null) {
			return;
		}
		Session session = sessionFactory.getCurrentSession();
		for (GroupPermission permission : permissions) {
			// A row already stored for the same tenant, group and permission is skipped, so adding
			// it again writes nothing.
			GroupPermission existing = getPermission(session, permission.getTenantId(), permission.getGroupname(), permission.getPermission());
			if (existing == null) {
				Group group = getGroup(session, permission.getTenantId(), permission.getGroupname());
				if (group == null) {
					// The group must exist as exactly one row; when it does not, the exception is
					// raised mid-loop, after earlier items of the list may already have been saved
					// in the session.
					throw new HibernateException("The group '" + permission.getGroupname() + "' no longer exists.");
				}
				session.save(permission);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupPermissionDAO#deletePermissions(java.util.List)
	 */
	@Override
	public void deletePermissions(List<GroupPermission> permissions) {
		// A null or empty list is a no-op.
		if (permissions == null || permissions.isEmpty()) {
			return;
		}
		Session session = sessionFactory.getCurrentSession();
		for (GroupPermission permission : permissions) {
			GroupPermission existing = getPermission(session, permission.getTenantId(), permission.getGroupname(), permission.getPermission());
			if (existing != null) {
				// The loaded row is deleted rather than the argument, so callers may pass new
				// objects carrying only the key values; rows not found are skipped without error.
				session.delete(existing);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupPermissionDAO#getPermissions(java.lang.String)
	 */
	@SuppressWarnings({"unchecked", "resource"})
	@Override
	public List<GroupPermission> getPermissions(String tenantId) {
		// A null tenant returns null instead of querying.
		if (tenantId == null) {
			return null;
		}
		return sessionFactory.getCurrentSession()
				.createCriteria(GroupPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupPermissionDAO#getPermissions(java.lang.String, java.lang.String)
	 */
	@SuppressWarnings({"unchecked", "resource"})
	@Override
	public List<GroupPermission> getPermissions(String tenantId, String groupname) {
		// A null tenant or group name returns null instead of querying.
		if (tenantId == null || groupname == null) {
			return null;
		}
		return sessionFactory.getCurrentSession()
				.createCriteria(GroupPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("groupname", groupname))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupPermissionDAO#getPermissions(java.lang.String, java.util.List)
	 */
	@SuppressWarnings({"unchecked", "resource"})
	@Override
	public List<GroupPermission> getPermissions(String tenantId, List<String> groupnames) {
		// A null tenant, null list or empty list returns null, so no query with an empty IN list
		// is built.
		if (tenantId == null || groupnames == null || groupnames.isEmpty()) {
			return null;
		}
		return sessionFactory.getCurrentSession()
				.createCriteria(GroupPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.in("groupname", groupnames))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	// private helper
	
	@SuppressWarnings({"unchecked", "resource"})
	private Group getGroup(Session session, String tenantId, String groupname) {
		// Returns the single group matching tenant and name; no match or several matches both
		// yield null, which addPermissions treats as a missing group.
		List<Group> list = session.createCriteria(Group.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("groupname", groupname))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		if (list == null || list.size() != 1) {
			return null;
		}
		return list.get(0);
	}
	
	@SuppressWarnings({"unchecked", "resource"})
	private GroupPermission getPermission(Session session, String tenantId, String groupname, String permission) {
		// Returns the single row matching all three values; zero or several matches yield null, so
		// with duplicate stored rows addPermissions would add another and deletePermissions would
		// delete none.
		List<GroupPermission> list = session.createCriteria(GroupPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("groupname", groupname))
				.add(Restrictions.eq("permission", permission))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		if (list == null || list.size() != 1) {
			return null;
		}
		return list.get(0);
	}
	
}
