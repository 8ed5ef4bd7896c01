/*
 * Stores and changes Tenant rows through the Hibernate session bound to the current context. Each
 * public method fetches that session and hands it to a private overload that does the work. Create
 * and update first look the tenant up by id and throw HibernateException on a duplicate or unknown
 * id, while delete returns quietly. Renaming bypasses the entity mapping: it switches foreign-key
 * checks off for the detected dialect, rewrites the tenant id with native SQL in OWF_TENANTS and
 * in every table from getColumnMap, then switches checks back on in a finally block.
 */
package optimus.webframework.security.repository.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import optimus.webframework.core.hibernate.utils.HibernateUtils;
import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.repository.TenantDAO;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Order;
import org.hibernate.dialect.Dialect;
import org.hibernate.query.NativeQuery;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.util.StringUtils;

@Repository
public class TenantDAOImpl implements TenantDAO {

    @Autowired
    private SessionFactory sessionFactory;

    @Override
    public Tenant get(String tenantId) {
        // A null id returns null here instead of reaching Session.get with a null identifier.
        if (tenantId == null) {
            return null;
        }

        Session session = sessionFactory.getCurrentSession();
        return get(session, tenantId);
    }

    /**
     * The private overloads share one session, so the lookups and writes in a single call see the
     * same persistence context.
     */
    private Tenant get(Session session, String tenantId) {
        return session.get(Tenant.class, tenantId);
    }

    @Override
    public void create(Tenant tenant) {
        Session session = sessionFactory.getCurrentSession();
        create(session, tenant);
    }

    private void create(Session session, Tenant tenant) {
        // A null tenant is ignored without error.
        if (tenant == null) {
            return;
        }

        // The existence check runs before save, so creating a second tenant with the same id
        // throws before anything is written.
        Tenant existing = get(session, tenant.getTenantId());
        if (existing != null) {
            throw new HibernateException("The tenant already exists.");
        }

        session.save(tenant);
    }

    @Override
    public void update(Tenant tenant) {
        Session session = sessionFactory.getCurrentSession();
        update(session, tenant);
    }

    private void update(Session session, Tenant tenant) {
        if (tenant == null) {
            return;
        }

        // Only enabled, name and description are copied onto the loaded entity; any other field of
        // the argument is ignored, and the id cannot change here (rename does that).
        Tenant existing = get(session, tenant.getTenantId());
        if (existing == null) {
            throw new HibernateException("The tenant cannot be found.");
        }

        existing.setEnabled(tenant.isEnabled());
        existing.setTenantName(tenant.getTenantName());
        existing.setDescription(tenant.getDescription());

        session.update(existing);
    }

    @Override
    public void delete(Tenant tenant) {
        Session session = sessionFactory.getCurrentSession();
        delete(session, tenant);
    }

    private void delete(Session session, Tenant tenant) {
        if (tenant == null) {
            return;
        }

        // Deleting an unknown id does nothing, unlike update, which throws.
        Tenant existing = get(session, tenant.getTenantId());
        if (existing == null) {
            return;
        }

        session.delete(existing);
    }

    @Override
    public void rename(String oldTenantId, String newTenantId, String newTenantName) {
        Session session = sessionFactory.getCurrentSession();

        rename(session, oldTenantId, newTenantId, newTenantName);
    }

    private void rename(Session session, String oldTenantId, String newTenantId, String newTenantName) {
        // Both checks run before any SQL, so a missing old tenant or a taken new id leaves the
        // data untouched.
        Tenant oldTenant = get(session, oldTenantId);
        if (oldTenant == null) {
            throw new HibernateException("The old tenant cannot be found.");
        }

        Tenant newTenant = get(session, newTenantId);
        if (newTenant != null) {
            throw new HibernateException("The new tenant already exists.");
        }

        // Constraints are relaxed because the parent row and the child rows are rewritten in
        // separate statements, and between them the child rows would point at an id that no longer
        // exists.
        try {
            // Disable all foreign keys first
            disableAllForeignKeys(session);

            // Update the tenant
            String sql = "update OWF_TENANTS set TNT_TENANTID = ? ";
            // Parameters are positional, so the old id's index depends on whether the name clause
            // was added: with a name the old id is parameter 3, without one it is parameter 2.
            if (StringUtils.hasText(newTenantName)) {
                sql += ", TNT_TENANTNAME = ? ";
            }
            sql += "where TNT_TENANTID = ?";

            NativeQuery<?> query = session.createNativeQuery(sql);
            query.setParameter(1, newTenantId);
            if (StringUtils.hasText(newTenantName)) {
                query.setParameter(2, newTenantName);
                query.setParameter(3, oldTenantId);
            } else {
                query.setParameter(2, oldTenantId);
            }
            query.executeUpdate();

            // Update all related tables
            sql = "update %s set %s = ? where %s = ?";
            // Table and column names are formatted in from the fixed map and only the ids are
            // bound, e.g. the OWF_USERS entry gives "update OWF_USERS set USR_TENANTID = ? where
            // USR_TENANTID = ?".
            Map<String, String> columnMap = getColumnMap();
            for (String tableName : columnMap.keySet()) {
                String columnName = columnMap.get(tableName);
                query = session.createNativeQuery(String.format(sql, tableName, columnName, columnName));
                query.setParameter(1, newTenantId);
                query.setParameter(2, oldTenantId);
                query.executeUpdate();
            }

        } finally {
            // Enable all foreign keys
            enableAllForeignKeys(session);
        }
    }

    @Override
    public List<Tenant> list() {
        // The list is ordered by tenant name, and the distinct-root transformer folds repeated
        // root rows into one Tenant each.
        return sessionFactory.getCurrentSession().createCriteria(Tenant.class)
                .addOrder(Order.asc("tenantName")).setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY).list();
    }

    @Override
    public DataSourceResponse list(DataSourceRequest request) {
        // Filtering and shaping of the result are left to the request object, which runs against
        // the current session.
        return request.toDataSourceResponse(sessionFactory.getCurrentSession(), Tenant.class);
    }

    /**
     * The statement is chosen by matching the dialect's toString against MySQL, Oracle or
     * SQLServer; any other dialect runs no statement, so the rename proceeds with its constraints
     * still active.
     */
    private void disableAllForeignKeys(Session session) {
        Dialect dialect = HibernateUtils.getDialect(sessionFactory);
        if (dialect.toString().contains("MySQL")) {
            // On MySQL a single session-level switch covers all tables at once.
            NativeQuery<?> query = session.createNativeQuery("set FOREIGN_KEY_CHECKS = 0");
            query.executeUpdate();
        } else if (dialect.toString().contains("Oracle")) {
            String queryString = "alter table %s disable constraint %s";
            // Oracle and SQL Server instead toggle each named constraint from getConstraintsMap in
            // turn.
            Map<String, List<String>> constraintsMap = getConstraintsMap();
            for (String tableName : constraintsMap.keySet()) {
                for (String constraintName : constraintsMap.get(tableName)) {
                    NativeQuery<?> query = session.createNativeQuery(String.format(queryString, tableName, constraintName));
                    query.executeUpdate();
                }
            }
        } else if (dialect.toString().contains("SQLServer")) {
            String queryString = "alter table %s nocheck constraint %s";
            Map<String, List<String>> constraintsMap = getConstraintsMap();
            for (String tableName : constraintsMap.keySet()) {
                for (String constraintName : constraintsMap.get(tableName)) {
                    NativeQuery<?> query = session.createNativeQuery(String.format(queryString, tableName, constraintName));
                    query.executeUpdate();
                }
            }
        }
    }

    /**
     * This mirrors disableAllForeignKeys with the same dialect matching and the same constraint
     * list, and the two must stay in step so that every constraint disabled is enabled again.
     */
    private void enableAllForeignKeys(Session session) {
        Dialect dialect = HibernateUtils.getDialect(sessionFactory);
        if (dialect.toString().contains("MySQL")) {
            NativeQuery<?> query = session.createNativeQuery("set FOREIGN_KEY_CHECKS = 1");
            query.executeUpdate();
        } else if (dialect.toString().contains("Oracle")) {
            String queryString = "alter table %s enable constraint %s";
            Map<String, List<String>> constraintsMap = getConstraintsMap();
            for (String tableName : constraintsMap.keySet()) {
                for (String constraintName : constraintsMap.get(tableName)) {
                    NativeQuery<?> query = session.createNativeQuery(String.format(queryString, tableName, constraintName));
                    query.executeUpdate();
                }
            }
        } else if (dialect.toString().contains("SQLServer")) {
            // WITH CHECK makes SQL Server revalidate existing rows as each constraint comes back,
            // so a child row still holding the old id would fail here.
            String queryString = "alter table %s with check check constraint %s";
            Map<String, List<String>> constraintsMap = getConstraintsMap();
            for (String tableName : constraintsMap.keySet()) {
                for (String constraintName : constraintsMap.get(tableName)) {
                    NativeQuery<?> query = session.createNativeQuery(String.format(queryString, tableName, constraintName));
                    query.executeUpdate();
                }
            }
        }
    }

    /**
     * Lists each table holding a tenant id together with its column, and the LinkedHashMap keeps
     * the updates in the listed order. A table that gains a tenant column must be added here, or
     * rename leaves its rows on the old id.
     */
    private Map<String, String> getColumnMap() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("OWF_USERS", "USR_TENANTID");
        result.put("OWF_USER_SETTINGS", "UST_TENANTID");
        result.put("OWF_USER_ATTEMPTS", "UAT_TENANTID");
        result.put("OWF_USER_PASSWORDS", "USP_TENANTID");
        result.put("OWF_USER_PERMISSIONS", "UPM_TENANTID");
        result.put("OWF_GROUPS", "GRP_TENANTID");
        result.put("OWF_GROUP_MEMBERS", "GRM_TENANTID");
        result.put("OWF_GROUP_PERMISSIONS", "GPM_TENANTID");
        result.put("OWF_TENANT_SETTINGS", "TNS_TENANTID");
        result.put("OWF_REMEMBER_ME_TOKENS", "RMT_TENANTID");
        return result;
    }

    /**
     * Lists the constraints toggled during a rename, per table; OWF_GROUP_MEMBERS has two.
     * OWF_REMEMBER_ME_TOKENS appears in the column map but has no entry here, so no constraint is
     * toggled for it on Oracle or SQL Server.
     */
    private Map<String, List<String>> getConstraintsMap() {
        Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();

        List<String> constraints = new ArrayList<String>();
        constraints.add("FK_OWF_USERS");
        result.put("OWF_USERS", constraints);

        constraints = new ArrayList<String>();
        constraints.add("FK_OWF_USER_SETTINGS");
        result.put("OWF_USER_SETTINGS", constraints);

        constraints = new ArrayList<String>();
        constraints.add("FK_OWF_USER_ATTEMPTS");
        result.put("OWF_USER_ATTEMPTS", constraints);

        constraints = new ArrayList<String>();
        constraints.add("FK_OWF_USER_PASSWORDS");
        result.put("OWF_USER_PASSWORDS", constraints);

        constraints = new ArrayList<String>();
        constraints.add("FK_OWF_USER_PERMISSIONS");
        result.put("OWF_USER_PERMISSIONS", constraints);

        constraints = new ArrayList<String>();
        constraints.add("FK_OWF_GROUPS");
        result.put("OWF_GROUPS", constraints);

        constraints = new ArrayList<String>();
        constraints.add("FK_OWF_GROUP_MEMBERS_1");
        constraints.add("FK_OWF_GROUP_MEMBERS_2");
        result.put("OWF_GROUP_MEMBERS", constraints);

        constraints = new ArrayList<String>();
        constraints.add("FK_OWF_GROUP_PERMISSIONS");
        result.put("OWF_GROUP_PERMISSIONS", constraints);

        constraints = new ArrayList<String>();
        constraints.add("FK_OWF_TENANT_SETTINGS");
        result.put("OWF_TENANT_SETTINGS", constraints);

        return result;
    }

}
