/*
 * Stores groups in Hibernate together with their member rows (GroupMember) and permission rows
 * (GroupPermission), all keyed by tenant id and group name. Each public method takes the session
 * factory's current session and passes it to a private overload, so calls must run where that
 * factory has a current session. A Group carries its users and permissions as string lists: on
 * write, helpers turn them into row objects, and on a full read, the stored rows are turned back
 * into strings. Permissions written are first expanded through the PermissionRegistry to include
 * every ancestor of each known id, and unknown ids are dropped.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.List;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.core.permission.Permission;
import optimus.webframework.core.permission.PermissionRegistry;
import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.GroupMember;
import optimus.webframework.security.model.GroupPermission;
import optimus.webframework.security.repository.GroupDAO;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GroupDAOImpl implements GroupDAO {
	
	/**
	 * Source of the current session for every public method; nothing here opens or closes
	 * sessions.
	 */
	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * Used only by calcRequiredPermissions to resolve permission ids and walk their parent chains.
	 */
	@Autowired
	private PermissionRegistry permissionRegistry;
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupDAO#get(java.lang.String, java.lang.String, boolean)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Group get(String tenantId, String groupname, boolean full) {
		// A null tenant or group name returns null without running a query.
		if (tenantId == null || groupname == null) {
			return null;
		}
		Session session = sessionFactory.getCurrentSession();
		Group group = get(session, tenantId, groupname);
		// A full load replaces the group's string lists with the usernames and permissions read
		// from the member and permission rows, two extra queries per group.
		if (group != null && full) {
			// full load
			group.setUsers(getUsers(getUsers(session, group)));
			group.setPermissions(getPermissions(getPermissions(session, group)));
		}
		return group;
	}
	
	/**
	 * Returns the single group matching tenant and name; zero matches and more than one match both
	 * yield null, so callers treat duplicates as not found.
	 */
	@SuppressWarnings({"resource", "unchecked"})
	private Group get(Session session, String tenantId, String groupname) {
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
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupDAO#create(optimus.webframework.security.model.Group)
	 */
	@Override
	public void create(Group group) {
		Session session = sessionFactory.getCurrentSession();
		create(session, group);
	}
	
	/**
	 * A null group is ignored; an existing group with the same tenant and name raises an exception
	 * before anything is saved.
	 */
	private void create(Session session, Group group) {
		if (group == null) {
			return;
		}
		Group existing = get(session, group.getTenantId(), group.getGroupname());
		if (existing != null) {
			throw new HibernateException("The group already exists.");
		}
		// group common attributes
		session.save(group);
		// users and permissions
		List<GroupMember> users = getUsers(group);
		// Member rows are built from the group's username list with duplicates removed, and are
		// saved after the group itself.
		if (users != null && users.size() > 0) {
			for (GroupMember user : users) {
				session.save(user);
			}
		}
		// Permission rows include parent permissions, so a group given only a child id whose
		// registry parent is another id gets two rows.
		List<GroupPermission> permissions = getPermissions(group);
		if (permissions != null && permissions.size() > 0) {
			for (GroupPermission permission : permissions) {
				session.save(permission);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupDAO#update(optimus.webframework.security.model.Group)
	 */
	@Override
	public void update(Group group) {
		Session session = sessionFactory.getCurrentSession();
		update(session, group);
	}
	
	/**
	 * A null group is ignored; a group not found by tenant and name raises an exception, and
	 * nothing is written in that case.
	 */
	private void update(Session session, Group group) {
		if (group == null) {
			return;
		}
		Group existing = get(session, group.getTenantId(), group.getGroupname());
		if (existing == null) {
			throw new HibernateException("The group cannot be found.");
		}
		// group common attributes
		existing.setDescription(group.getDescription());
		// Only the description is copied onto the loaded instance before it is updated; other
		// attributes of the argument are not applied.
		session.update(existing);
		// users
		List<GroupMember> newUsers = getUsers(group);
		// Stored rows are diffed against the requested ones with contains and remove, which rely
		// on GroupMember.equals: a stored row also requested is dropped from the new list and
		// kept, a stored row not requested is deleted, and what remains is saved. Example: stored
		// ann and bob, requested bob and cy, so ann is deleted, bob is untouched and cy is saved.
		List<GroupMember> oldUsers = getUsers(session, group);
		if (oldUsers != null) {
			for (GroupMember oldUser : oldUsers) {
				if (newUsers != null) {
					if (newUsers.contains(oldUser)) {
						newUsers.remove(oldUser);
					} else {
						session.delete(oldUser);
					}
				}
			}
		}
		if (newUsers != null) {
			for (GroupMember newUser : newUsers) {
				session.save(newUser);
			}
		}
		// permissions
		List<GroupPermission> newPermissions = getPermissions(group);
		// Same diff for permissions, using GroupPermission.equals; because the requested list is
		// expanded with parents, parent rows stay stored even when only a child was listed.
		List<GroupPermission> oldPermissions = getPermissions(session, group);
		if (oldPermissions != null) {
			for (GroupPermission oldPermission : oldPermissions) {
				if (newPermissions != null) {
					if (newPermissions.contains(oldPermission)) {
						newPermissions.remove(oldPermission);
					} else {
						session.delete(oldPermission);
					}
				}
			}
		}
		if (newPermissions != null) {
			for (GroupPermission newPermission : newPermissions) {
				session.save(newPermission);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupDAO#delete(optimus.webframework.security.model.Group)
	 */
	@Override
	public void delete(Group group) {
		Session session = sessionFactory.getCurrentSession();
		delete(session, group);
	}
	
	/**
	 * A null or unknown group is a silent no-op rather than an error.
	 */
	private void delete(Session session, Group group) {
		if (group == null) {
			return;
		}
		Group existing = get(session, group.getTenantId(), group.getGroupname());
		if (existing == null) {
			return;
		}
		// see if it's the system administrators group
		if (group.getGroupname().equals("sysadms")) {
			// The name check runs only after the group was found, and compares the argument's
			// name, so deleting a missing sysadms group still returns silently.
			throw new HibernateException("The internal system adminstrators group cannot be deleted.");
		}
		// Only the group entity is deleted here; this method issues no deletes for its member or
		// permission rows.
		session.delete(existing);
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupDAO#list(java.lang.String, boolean)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Group> list(String tenantId, boolean full) {
		Session session = sessionFactory.getCurrentSession();
		return list(session, tenantId, full);
	}
	
	@SuppressWarnings({"resource", "unchecked"})
	private List<Group> list(Session session, String tenantId, boolean full) {
		// Groups of the tenant come back sorted by group name; with full set, each one gets its
		// users and permissions loaded as in get.
		List<Group> groups = session.createCriteria(Group.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.addOrder(Order.asc("groupname"))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		if (full) {
			for (Group group : groups) {
				// full load
				group.setUsers(getUsers(getUsers(session, group)));
				group.setPermissions(getPermissions(getPermissions(session, group)));
			}
		}
		return groups;
	}

	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupDAO#list(java.lang.String, optimus.webframework.core.json.DataSourceRequest)
	 */
	@Override
	public DataSourceResponse list(String tenantId, DataSourceRequest request) {
		// The tenant id is handed to the request under the property name tenantId before the
		// request builds its response from Group entities in the current session.
		request.setTenantAware("tenantId", tenantId);
		return request.toDataSourceResponse(sessionFactory.getCurrentSession(), Group.class);
	}
	
	// helpers to convert groups into lists of users and permissions...
	
	@SuppressWarnings("resource")
	private List<GroupMember> getUsers(Group group) {
		// Returns null only for a null group; a group with no users gives an empty list, which in
		// update makes every stored member row be deleted.
		if (group == null) {
			return null;
		}
		List<GroupMember> result = new ArrayList<GroupMember>();
		List<String> users = group.getUsers();
		if (users != null && users.size() > 0) {
			for (String user : users) {
				GroupMember obj = new GroupMember();
				obj.setTenantId(group.getTenantId());
				obj.setGroupname(group.getGroupname());
				obj.setUsername(user);
				// Duplicates are detected with GroupMember.equals, so a username listed twice
				// yields one row.
				if (!result.contains(obj)) {
					result.add(obj);
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the stored member rows of the group, ordered by username.
	 */
	@SuppressWarnings({"resource", "unchecked"})
	private List<GroupMember> getUsers(Session session, Group group) {
		if (group == null) {
			return null;
		}
		return session.createCriteria(GroupMember.class)
				.add(Restrictions.eq("tenantId", group.getTenantId()))
				.add(Restrictions.eq("groupname", group.getGroupname()))
				.addOrder(Order.asc("username"))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	/**
	 * Converts member rows back to usernames, skipping null and repeated names while keeping the
	 * row order.
	 */
	private List<String> getUsers(List<GroupMember> users) {
		List<String> result = new ArrayList<String>();
		if (users != null && users.size() > 0) {
			for (GroupMember user : users) {
				String username = user.getUsername();
				if (username != null && !result.contains(username)) {
					result.add(username);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns null only for a null group; the permission strings are expanded with parents before
	 * becoming rows, and repeated rows are skipped by GroupPermission.equals.
	 */
	@SuppressWarnings("resource")
	private List<GroupPermission> getPermissions(Group group) {
		if (group == null) {
			return null;
		}
		List<GroupPermission> result = new ArrayList<GroupPermission>();
		List<String> permissions = group.getPermissions();
		// eventual permissions are "inflated" with their parent permission(s)
		if (permissions != null && permissions.size() > 0) {
			permissions = calcRequiredPermissions(permissions);
			for (String permission : permissions) {
				GroupPermission obj = new GroupPermission();
				obj.setTenantId(group.getTenantId());
				obj.setGroupname(group.getGroupname());
				obj.setPermission(permission);
				if (!result.contains(obj)) {
					result.add(obj);
				}
			}
		}
		return result;
	}
	
	/**
	 * Reads the stored permission rows of the group, with no ordering applied.
	 */
	@SuppressWarnings({"resource", "unchecked"})
	private List<GroupPermission> getPermissions(Session session, Group group) {
		if (group == null) {
			return null;
		}
		return session.createCriteria(GroupPermission.class)
				.add(Restrictions.eq("tenantId", group.getTenantId()))
				.add(Restrictions.eq("groupname", group.getGroupname()))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	/**
	 * Converts permission rows back to strings, skipping null and repeated values while keeping
	 * the row order.
	 */
	private List<String> getPermissions(List<GroupPermission> permissions) {
		List<String> result = new ArrayList<String>();
		if (permissions != null && permissions.size() > 0) {
			for (GroupPermission permission : permissions) {
				String value = permission.getPermission();
				if (value != null && !result.contains(value)) {
					result.add(value);
				}
			}
		}
		return result;
	}
	
	/**
	 * Builds an ordered list of distinct ids: for each input id found in the registry, its own id
	 * and then each ancestor up the parent chain is added if not yet present; ids the registry
	 * does not know are dropped. Example: input x.y.z whose parent is x.y, whose parent is x, then
	 * input x.y gives x.y.z, x.y, x, with nothing added for the second input.
	 */
	private List<String> calcRequiredPermissions(List<String> permissions) {
		List<String> result = new ArrayList<String>();
		for (String permissionId : permissions) {
			Permission permission = permissionRegistry.getPermission(permissionId);
			if (permission != null) {
				// The registry's id is stored, not the input string, so the stored value is
				// whatever the registry reports for that permission.
				if (!result.contains(permission.getId())) {
					result.add(permission.getId());
				}
				while (permission.hasParentPermission()) {
					permission = permission.getParentPermission();
					if (!result.contains(permission.getId())) {
						result.add(permission.getId());
					}
				}
			}
		}
		return result;
	}
	
}
