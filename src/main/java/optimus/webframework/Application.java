package optimus.webframework;

import javax.persistence.EntityManagerFactory;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.orm.hibernate5.HibernateTransactionManager;

/**
 * Starts the web framework with its security module.
 */
@SpringBootApplication
public class Application {

	public static void main(String[] args) {
		SpringApplication.run(Application.class, args);
	}

	/**
	 * Binds Hibernate's current session, which the DAOs get from the SessionFactory, and its JDBC
	 * connection to the services' transactions.
	 */
	@Bean
	public HibernateTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
		return new HibernateTransactionManager(entityManagerFactory.unwrap(SessionFactoryImplementor.class));
	}

}
