/*
 * Declares two permission schemes as Spring beans so that the test application has permissions to
 * grant to users.
 */
package optimus.webframework.security.web;

import optimus.webframework.core.permission.Permission;
import optimus.webframework.core.permission.PermissionScheme;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The permission schemes of the application that the tests stand for.
 */
@Configuration
public class TestPermissionSchemes {

	@Bean
	public PermissionScheme reportPermissions() {
		// Each Permission wraps the next, so REPORTS_DELETE sits inside REPORTS_EDIT, which sits
		// inside REPORTS.
		return new PermissionScheme(new Permission("REPORTS", new Permission("REPORTS_EDIT", new Permission("REPORTS_DELETE"))));
	}

	@Bean
	public PermissionScheme adminPermissions() {
		return new PermissionScheme(new Permission("ADMIN"));
	}
}
