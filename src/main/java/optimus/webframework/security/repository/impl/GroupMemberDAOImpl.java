/*
 * Answers membership questions in two queries: it first reads GroupMember rows for a user, one
 * group or several groups, then loads the Group or User entities whose names appear in those rows,
 * limited to the same tenant. Every query runs in the session factory's current session. Null or
 * empty inputs, and lookups that find no membership rows, make the public methods return null
 * rather than an empty list; groups or users named by a row but absent from their own table are
 * simply missing from the result.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.List;

import optimus.webframework.security.model.Group;
import optimus.webframework.security.model.GroupMember;
import optimus.webframework.security.model.User;
import optimus.webframework.security.repository.GroupMemberDAO;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GroupMemberDAOImpl implements GroupMemberDAO {
	
	/**
	 * Source of the current session for every query in this class.
	 */
	@Autowired
	private SessionFactory sessionFactory;
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupMemberDAO#getGroups(java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<Group> getGroups(String tenantId, String username) {
		// A null tenant or username makes the helper return null, which falls through to the null
		// result below.
		Session session = sessionFactory.getCurrentSession();
		List<GroupMember> members = getMembersForUser(session, tenantId, username);
		if (members != null && !members.isEmpty()) {
			// The emptiness check above keeps the IN list from being empty; the group names come
			// straight from the member rows.
			return session.createCriteria(Group.class)
					.add(Restrictions.eq("tenantId", tenantId))
					.add(Restrictions.in("groupname", getGroupnames(members)))
					.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
					.list();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupMemberDAO#getUsers(java.lang.String, java.lang.String)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<User> getUsers(String tenantId, String groupname) {
		// Same two-step lookup as getGroups, but from the group's member rows to User entities of
		// the same tenant.
		Session session = sessionFactory.getCurrentSession();
		List<GroupMember> members = getMembersForGroup(session, tenantId, groupname);
		if (members != null && !members.isEmpty()) {
			return session.createCriteria(User.class)
					.add(Restrictions.eq("tenantId", tenantId))
					.add(Restrictions.in("username", getUsernames(members)))
					.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
					.list();
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see optimus.webframework.security.repository.GroupMemberDAO#getUsers(java.lang.String, java.util.List)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<User> getUsers(String tenantId, List<String> groupNames) {
		// A user who belongs to several of the named groups appears once per membership in the
		// username list, but the IN restriction still matches each User row once.
		Session session = sessionFactory.getCurrentSession();
		List<GroupMember> members = getMembersForGroups(session, tenantId, groupNames);
		if (members != null && !members.isEmpty()) {
			return session.createCriteria(User.class)
					.add(Restrictions.eq("tenantId", tenantId))
					.add(Restrictions.in("username", getUsernames(members)))
					.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
					.list();
		}
		return null;
	}
	
	// private interface
	
	@SuppressWarnings({"unchecked", "resource"})
	private List<GroupMember> getMembersForUser(Session session, String tenantId, String username) {
		// Returns null for a null tenant or username; otherwise the rows may be an empty list,
		// which the callers treat like null.
		if (tenantId == null || username == null) {
			return null;
		}
		return session.createCriteria(GroupMember.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("username", username))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	@SuppressWarnings({"unchecked", "resource"})
	private List<GroupMember> getMembersForGroup(Session session, String tenantId, String groupname) {
		// Returns null for a null tenant or group name, before any query runs.
		if (tenantId == null || groupname == null) {
			return null;
		}
		return session.createCriteria(GroupMember.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.eq("groupname", groupname))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	@SuppressWarnings({"unchecked", "resource"})
	private List<GroupMember> getMembersForGroups(Session session, String tenantId, List<String> groupNames) {
		// An empty group-name list also returns null, so no query with an empty IN list is built.
		if (tenantId == null || groupNames == null || groupNames.isEmpty()) {
			return null;
		}
		return session.createCriteria(GroupMember.class)
				.add(Restrictions.eq("tenantId", tenantId))
				.add(Restrictions.in("groupname", groupNames))
				.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY)
				.list();
	}
	
	/**
	 * Collects the username of each row in order, without removing duplicates or null values.
	 */
	private List<String> getUsernames(List<GroupMember> members) {
		List<String> result = new ArrayList<String>();
		if (members != null && !members.isEmpty()) {
			for (GroupMember member : members) {
				result.add(member.getUsername());
			}
		}
		return result;
	}
	
	/**
	 * Collects the group name of each row in order, without removing duplicates or null values.
	 */
	private List<String> getGroupnames(List<GroupMember> members) {
		List<String> result = new ArrayList<String>();
		if (members != null && !members.isEmpty()) {
			for (GroupMember member : members) {
				result.add(member.getGroupname());
			}
		}
		return result;
	}
	
}
