package optimus.webframework.core.json;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * A data grid's request for one page of rows, as its JSON binds it: skip and take page through
 * the rows, sort lists the fields to order by ("asc" or "desc").
 */
public class DataSourceRequest {

	private int skip;
	private int take;
	private List<SortDescriptor> sort = new ArrayList<SortDescriptor>();

	private String tenantField;
	private Object tenantValue;

	public int getSkip() {
		return skip;
	}

	public void setSkip(int skip) {
		this.skip = skip;
	}

	public int getTake() {
		return take;
	}

	public void setTake(int take) {
		this.take = take;
	}

	public List<SortDescriptor> getSort() {
		return sort;
	}

	public void setSort(List<SortDescriptor> sort) {
		this.sort = sort;
	}

	/**
	 * Restricts the rows to those whose field holds the value.
	 */
	public void setTenantAware(String field, Object value) {
		this.tenantField = field;
		this.tenantValue = value;
	}

	/**
	 * Counts the matching rows, then reads the requested page of them in the requested order.
	 * A take of 0 reads every row from skip on.
	 */
	public DataSourceResponse toDataSourceResponse(Session session, Class<?> clazz) {
		Criteria count = createCriteria(session, clazz).setProjection(Projections.rowCount());
		long total = ((Number) count.uniqueResult()).longValue();

		Criteria criteria = createCriteria(session, clazz);
		if (sort != null) {
			for (SortDescriptor descriptor : sort) {
				criteria.addOrder("desc".equalsIgnoreCase(descriptor.getDir())
						? Order.desc(descriptor.getField()) : Order.asc(descriptor.getField()));
			}
		}
		if (skip > 0) {
			criteria.setFirstResult(skip);
		}
		if (take > 0) {
			criteria.setMaxResults(take);
		}
		return new DataSourceResponse(criteria.list(), total);
	}

	@SuppressWarnings("deprecation")
	private Criteria createCriteria(Session session, Class<?> clazz) {
		Criteria criteria = session.createCriteria(clazz);
		if (tenantField != null) {
			criteria.add(Restrictions.eq(tenantField, tenantValue));
		}
		return criteria;
	}

	public static class SortDescriptor {

		private String field;
		private String dir;

		public String getField() {
			return field;
		}

		public void setField(String field) {
			this.field = field;
		}

		public String getDir() {
			return dir;
		}

		public void setDir(String dir) {
			this.dir = dir;
		}
	}

}
