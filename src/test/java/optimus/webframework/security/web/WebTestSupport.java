/*
 * Base for web tests that run the application on a random port and build fixtures through the real
 * services. newTenant records each tenant id it creates, and the AfterEach hook deletes every
 * recorded tenant through TenantService. A test that renames or deletes a tenant itself must call
 * keepTenant to keep that record true. Page checks go through error, which pulls the message out
 * of an HTML response.
 */
package optimus.webframework.security.web;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.model.User;
import optimus.webframework.security.service.SecuritySettingsService;
import optimus.webframework.security.service.TenantService;
import optimus.webframework.security.service.UserService;

import org.junit.jupiter.api.AfterEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the application on a free port and makes tenants and users for a test; the tenants, with
 * all that belongs to them, are deleted after each test.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class WebTestSupport {

	/**
	 * Captures the text of a paragraph with id error, and [^<]* stops at the first tag, so a
	 * message that holds markup does not match.
	 */
	private static final Pattern ERROR = Pattern.compile("<p id=\"error\">([^<]*)</p>");

	@LocalServerPort
	protected int port;

	@Autowired
	protected TenantService tenantService;

	@Autowired
	protected UserService userService;

	@Autowired
	protected SecuritySettingsService securitySettingsService;

	@Autowired
	protected JdbcTemplate jdbc;

	/**
	 * Ids to delete after the test. JUnit makes a new instance for each test method by default, so
	 * the list starts empty.
	 */
	private final List<String> tenants = new ArrayList<String>();

	@AfterEach
	void deleteTenants() {
		for (String tenantId : tenants) {
			Tenant tenant = new Tenant();
			// Only the id is set on this Tenant, since nothing else is loaded here.
			tenant.setTenantId(tenantId);
			tenantService.delete(tenant);
		}
	}

	protected Browser browser() {
		return new Browser(port);
	}

	/** A new enabled tenant with default security settings. */
	protected String newTenant() {
		Tenant tenant = new Tenant();
		// Puts t before the first 8 characters of a random UUID, for example t3f2a9c1b.
		tenant.setTenantId("t" + UUID.randomUUID().toString().substring(0, 8));
		tenant.setTenantName(tenant.getTenantId());
		tenantService.create(tenant);
		tenants.add(tenant.getTenantId());
		return tenant.getTenantId();
	}

	/** Forgets a tenant that the test renamed or deleted itself. */
	protected void keepTenant(String tenantId, String newTenantId) {
		// A null newTenantId means the test deleted the tenant, so nothing is tracked in its
		// place.
		tenants.remove(tenantId);
		if (newTenantId != null) {
			tenants.add(newTenantId);
		}
	}

	protected User newUser(String tenantId, String username, String password, String... permissions) {
		User user = new User();
		user.setTenantId(tenantId);
		user.setUsername(username);
		user.setPassword(password);
		user.setFullname("Full " + username);
		// With no permissions given, the user gets an empty list.
		user.setPermissions(Arrays.asList(permissions));
		userService.create(user);
		return user;
	}

	protected SecuritySettings settings(String tenantId) {
		return securitySettingsService.getSettings(tenantId);
	}

	/**
	 * Overwrites only the three login-limit fields of the settings it read, so the other settings
	 * are saved back unchanged.
	 */
	protected void limitLogins(String tenantId, boolean limited, int maxAttempts, int lockPeriod) {
		SecuritySettings settings = settings(tenantId);
		settings.setLoginLimited(limited);
		settings.setMaxLoginAttempts(maxAttempts);
		settings.setLockLoginPeriod(lockPeriod);
		securitySettingsService.saveSettings(tenantId, settings);
	}

	protected int rows(String table, String column, String tenantId) {
		// Table and column are joined into the SQL text, so they must be known names, and only the
		// tenant id is a bound parameter.
		return jdbc.queryForObject("select count(*) from " + table + " where " + column + " = ?", Integer.class, tenantId);
	}

	/** The error that the sign-in page shows now, or null. */
	protected static String loginError(Browser browser) {
		return error(browser.get("/login"));
	}

	protected static String error(HttpResponse<String> page) {
		Matcher matcher = ERROR.matcher(page.body());
		// Only the first error paragraph counts, and a page without one gives null.
		return matcher.find() ? matcher.group(1) : null;
	}
}
