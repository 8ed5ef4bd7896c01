package optimus.webframework.core.hibernate.utils;

import org.hibernate.SessionFactory;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

public class HibernateUtils {

	/**
	 * Returns the dialect the given session factory runs with.
	 */
	public static Dialect getDialect(SessionFactory sessionFactory) {
		return sessionFactory.unwrap(SessionFactoryImplementor.class).getJdbcServices().getDialect();
	}

}
