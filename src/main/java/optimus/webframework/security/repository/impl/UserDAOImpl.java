/*
 * Stores tenant users through the current Hibernate session and keeps their group-membership and
 * permission rows matched to the name lists carried on each User. Writes turn the User's group and
 * permission names into GroupMember and UserPermission rows, with each permission expanded to all
 * its ancestors from the permission registry. Full reads turn the stored rows back into distinct
 * name lists. Looking up "sysadm" creates that user when missing and, whenever it is found,
 * reconciles the "sysadms" group, the group's permission rows and the user's membership. Each
 * public method fetches the current session and hands it to a private overload.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.core.permission.Permission;
import optimus.webframework.core.permission.PermissionRegistry;
import optimus.webframework.core.permission.PermissionScheme;
import optimus.webframework.security.context.SecurityContextService;
import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.GroupMember;
import optimus.webframework.security.model.GroupPermission;
import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserPassword;
import optimus.webframework.security.model.UserPermission;
import optimus.webframework.security.password.PasswordEncoder;
import optimus.webframework.security.repository.UserDAO;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * The user DAO implementation.
 */
@Repository
public class UserDAOImpl implements UserDAO {
	
	/**
	 * Every method works in the session from getCurrentSession, so each call needs a session bound
	 * to the current context, for example an open transaction.
	 */
	@Autowired
	private SessionFactory sessionFactory;
	
	/**
	 * Used to add ancestor permissions to a user's permission list and to build the full
	 * permission set required for the "sysadms" group.
	 */
	@Autowired
	private PermissionRegistry permissionRegistry;
	
	/**
	 * Encodes passwords before they are stored, in create, in update when the password changes,
	 * and when the internal admin user is created.
	 */
	private final PasswordEncoder passwordEncoder = new PasswordEncoder();
	
	/**
	 * Configured value, read only when the sysadm user is first created for a tenant; changing it
	 * later leaves an existing sysadm password untouched.
	 */
	@Value("${security.internal-admin.password}")
	private String internalAdminPassword;
	
	/**
	 * Gets a user for a specific tenant.
	 * 
	 * @param tenantId The tenant ID
	 * @param username The username.
	 * @param full If true then fetches the groups and permissions.
	 * @return The user object or NULL if user was not found.
	 */
	@Override	
	public User get(String tenantId, String username, boolean full) {
		// Returns null before any query runs, so a null key never reaches the sysadm handling
		// below.
		if (tenantId == null || username == null) {
			return null;
		}
		Session session = sessionFactory.getCurrentSession();
		// Null here covers both no match and more than one match for the tenant and username.
		User user = get(session, tenantId, username); 	
		
		// Create or check the default internal administration user/group
		if (user == null && username.equals("sysadm")) {
			// The first lookup of "sysadm" in a tenant saves a new user; get("t1", "sysadm",
			// false) on an empty tenant returns that new user.
			user = createInternalAdminUser(session, tenantId);
		}
		if (user != null && username.equals("sysadm")) {
			// Runs after every successful sysadm lookup, including one just created, so the group,
			// its permissions and the membership are reconciled on each call.
			checkInternalAdminUser(session, tenantId);
		}
				
		// Fetch the groups and permissions for the user.
		if (user != null) {
			
			// Always flush first if Hibernate is in dirty state.
			if (session.isDirty()) {
				// Writes pending saves and deletes, such as those from the sysadm handling, before
				// the group and permission queries below read them back.
				session.flush();
			}
			
			if (full) {
				// The inner call loads the stored GroupMember rows; the outer call reduces them to
				// distinct group names.
				user.setGroups(getGroups(getGroups(session, user)));
				// Stored permission rows already include the ancestors added at write time, so the
				// returned list holds those parents too.
				user.setPermissions(getPermissions(getPermissions(session, user)));	
			}
		}
		return user;
	}
	
	/**
	 * Returns a user only when exactly one row matches; zero or several matches both give null.
	 */
	private User get(Session session, String tenantId, String username) {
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
	
	@Override
	public void create(User user) {
		Session session = sessionFactory.getCurrentSession();
		this.create(session, user);
	}
	
	/**
	 * Rejects a second user with the same tenant and username; a null user is ignored.
	 */
	private void create(Session session, User user) {
				
		if (user == null) {
			return;
		}
		
		// Make sure the user does not exists.
        User existing = get(session, user.getTenantId(), user.getUsername());
        if (existing != null) {
            throw new HibernateException("The user already exists.");
        }
        
        // Persist.
        user.setPassword(encodePassword(user.getPassword()));
        session.save(user);
        // Duplicate group names on the user produce a single row, because getGroups(User) drops
        // repeats.
        List<GroupMember> groups = getGroups(user);
        if (groups != null && groups.size() > 0) {
        	for (GroupMember group : groups) {
        		session.save(group);
            }
        }
        // Permissions are saved with their ancestors; unknown permission IDs are dropped without
        // error.
        List<UserPermission> permissions = getPermissions(user);
        if (permissions != null && permissions.size() > 0) {
        	for (UserPermission permission : permissions) {
        		session.save(permission);
            }
        }
	}

	@Override
	public void update(User user, boolean changePassword) {
		Session session = sessionFactory.getCurrentSession();
		this.update(session, user, changePassword);
	}
	
	/**
	 * Only the fields copied below reach the stored user; other stored fields such as the lock
	 * time stay as they were.
	 */
	private void update(Session session, User user, boolean changePassword) {
				
		if (user == null) {
			return;
		}
		
		// Make sure the user exists.
        User existing = get(session, user.getTenantId(), user.getUsername());
        if (existing == null) {
            throw new HibernateException("The user cannot be found.");
        }
        
        // Update.
        if (changePassword) {
        	// Before the password is replaced, the old encoded value is archived as a UserPassword
        	// row, which UserPasswordDAOImpl.getPasswords reads as history.
        	UserPassword entry = new UserPassword();
        	entry.setTenantId(existing.getTenantId());
        	entry.setUsername(existing.getUsername());
            entry.setPassword(existing.getPassword());
            entry.setCreatedAt(new Date());
            session.save(entry);
            existing.setPassword(encodePassword(user.getPassword()));
        	// The expiry date is taken from the argument only together with a password change.
        	existing.setPasswordExpireAt(user.getPasswordExpireAt());
        }
        existing.setFullname(user.getFullname());
        existing.setFirstname(user.getFirstname());
        existing.setLastname(user.getLastname());
        existing.setEmail(user.getEmail());
        existing.setAccountEnabled(user.isAccountEnabled());
        existing.setMaxSessions(user.getMaxSessions());
        session.update(existing);
        
        // Update user groups assignments.
        List<GroupMember> newMembers = this.getGroups(user);
        List<GroupMember> oldMembers = this.getGroups(session, user);
        if (oldMembers != null) {
	        for (GroupMember member : oldMembers) {
	        	if (newMembers != null) {
	        		if (newMembers.contains(member)) {
	        			newMembers.remove(member);
	        		} else {
	        			session.delete(member);
	        		}
	        	}
	        }
        }
        if (newMembers != null) {
	        for (GroupMember member : newMembers) {
	        	session.save(member);
	        }
        }
         
        // Update user permission assignments.
        List<UserPermission> newPermissions = this.getPermissions(user);
        // Same reconciliation as for groups; the new list already holds expanded ancestors, so a
        // parent implied by a kept child is not deleted.
        List<UserPermission> oldPermissions = this.getPermissions(session, user);
        if (oldPermissions != null) {
	        for (UserPermission permission : oldPermissions) {
	        	if (newPermissions != null) {
	        		if (newPermissions.contains(permission)) {
	        			newPermissions.remove(permission);
	        		} else {
	        			session.delete(permission);
	        		}
	        	}
	        }
        }
        if (newPermissions != null) {
	        for (UserPermission permission : newPermissions) {
	        	session.save(permission);
	        }
        }
	}
	
	@Override
	public void delete(User user) {
		Session session = sessionFactory.getCurrentSession();
		this.delete(session, user);
	}
	
	/**
	 * A user that cannot be found is ignored here, while update and unlock throw in the same case.
	 */
	private void delete(Session session, User user) {
				
		if (user == null) {
			return;
		}
		
		// Make sure the user exists.
        User existing = get(session, user.getTenantId(), user.getUsername());
        if (existing == null) {
            return;
        }
        
        // The currently logged on user cannot delete him/herself.
        if (user.getUsername().equals(SecurityContextService.getCurrentUserName())) {
        	throw new HibernateException("The currently logged on user cannot be deleted.");
        }
        
        // The built-in system administrator cannot be deleted.
        if (user.getUsername().equals("sysadm")) {
        	throw new HibernateException("The internal system adminstrator cannot be deleted.");
        }
        
        // Delete.
        session.delete(existing);   
	}

	@Override
	public void unlockAll(String tenantId) {
		Session session = sessionFactory.getCurrentSession();
		this.unlockAll(session, tenantId);
	}
	
	/**
	 * Clears the lock time on every user of the tenant.
	 */
	private void unlockAll(Session session, String tenantId) {

		// Fetch all users for the tenant.
		List<User> list = session.createCriteria(User.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		
		// Unlock all users.
		int count = 0;
		for (User user : list) {
			user.setAccountLockedAt(null);
			session.update(user);
			count++;
			// Every 100 updates the changes are flushed and the session cleared, which limits how
			// many users it holds; with 250 users this happens after 100 and 200, and the last 50
			// stay pending in the session.
			if (count % 100 == 0) { // Flush and clear the session in batches.
				session.flush();
				session.clear();
			}
		}
	}
	
	@Override
	public void unlock(User user) {
		Session session = sessionFactory.getCurrentSession();
		this.unlock(session, user);
	}
	
	/**
	 * Unlike delete, a missing user here raises an exception.
	 */
	private void unlock(Session session, User user) {
				
		if (user == null) {
			return;
		}
		
		// Make sure the user exists.
        User existing = get(session, user.getTenantId(), user.getUsername());
        if (existing == null) {
            throw new HibernateException("The user cannot be found.");
        }
        
        // Unlock.
        existing.setAccountLockedAt(null);
        session.update(existing);
	}

	@Override
	public List<User> list(String tenantId, boolean full) {
		Session session = sessionFactory.getCurrentSession();
		return this.list(session, tenantId, full);
	}
	
	/**
	 * With full set, each user costs two further queries, one for groups and one for permissions.
	 */
	@SuppressWarnings("unchecked")
	private List<User> list(Session session, String tenantId, boolean full) {
		
		// Fetch all users for the tenant ordered by username ASC.
		List<User> list = session.createCriteria(User.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.addOrder(Order.asc("username"))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		
		// Fetch the groups and permissions for the user.
		if (full) {
			for (User user : list) {
				user.setGroups(getGroups(getGroups(session, user)));
				user.setPermissions(getPermissions(getPermissions(session, user)));
			}
		}
		
		return list;
	}
	
	@Override
	public DataSourceResponse list(String tenantId, DataSourceRequest request) {
		// Passes the tenant to the request under the property name "tenantId" before the response
		// is built from User rows.
		request.setTenantAware("tenantId", tenantId);
		return request.toDataSourceResponse(sessionFactory.getCurrentSession(), User.class);
	}
	
	/**
	 * Builds unsaved GroupMember rows from the user's group names; no names give an empty list,
	 * and only a null user gives null.
	 */
	private List<GroupMember> getGroups(User user) {
		if (user == null) {
			return null;
		}
		List<GroupMember> result = new ArrayList<>();
		List<String> groups = user.getGroups();
		if (groups != null && groups.size() > 0) {
			for (String groupname : groups) {
				GroupMember obj = new GroupMember();
				obj.setTenantId(user.getTenantId());
				obj.setUsername(user.getUsername());
				obj.setGroupname(groupname);
				// contains uses equals of GroupMember, so a repeated group name yields one row.
				if (!result.contains(obj)) {
					result.add(obj);
				}
            }
		}
		return result;
	}
	
	private List<GroupMember> getGroups(Session session, User user) {
		if (user == null) {
			return null;
		}
		return this.getGroups(session, user.getTenantId(), user.getUsername());
	}
	
	/**
	 * Fetches the current group assignments for a user.
	 **/
	@SuppressWarnings("unchecked")
	private List<GroupMember> getGroups(Session session, String tenantId, String username) {
		// Null keys give null rather than an empty list; update's loop tolerates this because it
		// checks for null.
		if (tenantId == null || username == null) {
			return null;
		}
		return session.createCriteria(GroupMember.class)
			.add(Restrictions.eq("tenantId", tenantId))
			.add(Restrictions.eq("username", username))
			.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
			.list();
	}
	
	/**
	 * Converts a list of GroupMember objects to a list of strings
	 * containing groupnames to have stripped any custom propterties.
	 */
	private List<String> getGroups(List<GroupMember> members) {
		// Keeps distinct, non-null group names in the order of the rows.
		List<String> result = new ArrayList<>();
		if (members != null && members.size() > 0) {
			for (GroupMember member : members) {
				String groupname = member.getGroupname();
				if (groupname != null && !result.contains(groupname)) {
					result.add(groupname);
				}
            }
		}
		return result;
	}
	
	/**
	 * Like getGroups(User), but the names first pass through calcRequiredPermissions, so the rows
	 * cover every ancestor and skip unknown IDs.
	 */
	private List<UserPermission> getPermissions(User user) {
		if (user == null) {
			return null;
		}
		List<UserPermission> result = new ArrayList<>();
		List<String> permissions = user.getPermissions();
		if (permissions != null && permissions.size() > 0) {
			permissions = this.calcRequiredPermissions(permissions);
			for (String permission : permissions) {
				UserPermission obj = new UserPermission();
				obj.setTenantId(user.getTenantId());
				obj.setUsername(user.getUsername());
				obj.setPermission(permission);
				if (!result.contains(obj)) {
					result.add(obj);
				}
			}
		}
		return result;
	}
	
	/**
	 * Loads the stored permission rows for the user's tenant and username.
	 */
	private List<UserPermission> getPermissions(Session session, User user) {
		if (user == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		List<UserPermission> result = session.createCriteria(UserPermission.class)
				.add(Restrictions.eq("tenantId", user.getTenantId()))
				.add(Restrictions.eq("username", user.getUsername()))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		return result;
	}
	
	private List<String> getPermissions(List<UserPermission> permissions) {
		// Keeps distinct, non-null permission strings in the order of the rows.
		List<String> result = new ArrayList<>();
		if (permissions != null && permissions.size() > 0) {
			for (UserPermission permission : permissions) {
				String value = permission.getPermission();
				if (value != null && !result.contains(value)) {
					result.add(value);
				}
            }
		}
		return result;
	}

	/**
	 * Resolves the given permission IDs and adds all of their parent
	 * permissions. Unknown permission IDs are skipped.
	 */
	private List<String> calcRequiredPermissions(List<String> permissions) {
	
		// Each known ID is followed by any of its ancestors not yet present. With X whose parent
		// is Y, whose parent is Z, the input [X, Y] gives [X, Y, Z].
		List<String> result = new ArrayList<String>();
		for (String id : permissions) {
			
			Permission permission = permissionRegistry.getPermission(id);
			if (permission != null) {
				// Stores the ID reported by the registry's Permission, not the input string.
				if (!result.contains(permission.getId())) {
					result.add(permission.getId());
				}
				// Walks the parent chain up to a permission that has no parent.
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
	
	private String encodePassword(String password) {
		return this.passwordEncoder.encode(password);
	}
	
	/**
	 * Saves sysadm without groups; get then calls checkInternalAdminUser, which adds the
	 * membership.
	 */
	private User createInternalAdminUser(Session session, String tenantId) {
		
		User user = new User();
		user.setTenantId(tenantId);
		user.setUsername("sysadm");
		user.setFullname("System Administrator (internal)");
		user.setPassword(encodePassword(internalAdminPassword));
		user.setMaxSessions(-1);			
		session.save(user);	
		return user;
	}
	
	private void checkInternalAdminUser(Session session, String tenantId) {
		
		Group group = getInternalAdminGroup(session, tenantId);
		if (group == null) {
			group = createInternalAdminGroup(session, tenantId);
		}
		// Reconciles the group's permissions whether the group was found or just created.
		checkInternalAdminGroup(session, tenantId);
		// Arguments are tenant, group name and username; the tenant is taken from the group.
		GroupMember member = new GroupMember(group.getTenantId(), group.getGroupname(), "sysadm");
		List<GroupMember> groups = getGroups(session, tenantId, "sysadm");
		// Saves the membership only if an equal GroupMember row is not already stored.
		if (!groups.contains(member)) {
			session.save(member);	
		}		
	}
	
	private Group getInternalAdminGroup(Session session, String tenantId) {
		List<Group> list = session.createCriteria(Group.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("groupname", "sysadms"))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
		if (list != null && list.size() == 1) {
			return list.get(0);
		}
		return null;
	}
	
	private Group createInternalAdminGroup(Session session, String tenantId) {
		
		Group group = new Group();
		group.setTenantId(tenantId);
		group.setGroupname("sysadms");
		group.setDescription("System Adminstrators (internal)");		
		session.save(group);
		return group;
	}
	
	private void checkInternalAdminGroup(Session session, String tenantId) {
		
		// Deletes assigned rows that are no longer required and saves required rows that are
		// missing, so registry changes show up on the next sysadm lookup.
		List<GroupPermission> requiredPermissions = buildAdminGroupPermissions(tenantId);
		List<GroupPermission> assignedPermissions = this.getAdminGroupPermissions(session, tenantId);
		
		// Revoke permissions from "sysadms" group.
		for (GroupPermission permission : assignedPermissions) {
			if (!requiredPermissions.contains(permission)) {
				session.delete(permission);
			}
		}
		
		// Assign permissions to "sysadms" group.
		for (GroupPermission permission : requiredPermissions) {
			if (!assignedPermissions.contains(permission)) {
				session.save(permission);
			}
		}
	}
	
	private List<GroupPermission> buildAdminGroupPermissions(String tenantId) {
		List<GroupPermission> result = new ArrayList<>();
		// Management security roles are added as they are, without looking up any parents.
		for (String securityRole : permissionRegistry.getManagementSecurityRoles()) {
			GroupPermission groupPermission = new GroupPermission(tenantId, "sysadms", securityRole);
			if (!result.contains(groupPermission)) {
				result.add(groupPermission);
			}
		}
		// Each scheme's permission tree is added depth-first into the same result list.
		for (PermissionScheme scheme : permissionRegistry.getPermissionSchemes(false, false)) {
			buildAdminGroupPermissions(tenantId, scheme.getPermissions(), result);
		}
		return result;
	}
	
	/**
	 * A permission is added before its children, and contains keeps each ID once when trees
	 * overlap.
	 */
	private void buildAdminGroupPermissions(String tenantId, Permission[] permissions, List<GroupPermission> result) {
		if (permissions == null || result == null) {
			return;
		}
		for (Permission permission : permissions) {
			GroupPermission groupPermission = new GroupPermission(tenantId, "sysadms", permission.getId());
			if (!result.contains(groupPermission)) {
				result.add(groupPermission);
			}
			if (permission.hasChildPermissions()) {
				this.buildAdminGroupPermissions(tenantId, permission.getChildPermissions(), result);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private List<GroupPermission> getAdminGroupPermissions(Session session, String tenantId) {
		// Returns all stored permission rows of the tenant's "sysadms" group, which
		// checkInternalAdminGroup compares with the required set.
		return session.createCriteria(GroupPermission.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("groupname", "sysadms"))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}	
}
