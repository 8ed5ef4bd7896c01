/*
 * Checks that setting the internal admin password property changes the built-in sysadm account of
 * a new tenant. That account then refuses sysadm as its password and accepts only the configured
 * one, as the sign-in results /login?error and / show.
 */
package optimus.webframework.security.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

@TestPropertySource(properties = "security.internal-admin.password=Own-Secret-1")
class InternalAdminPasswordTest extends WebTestSupport {

	@Test
	void createsTheBuiltInAdministratorWithThePasswordOfTheSetting() {
		String tenantId = newTenant();
		Browser browser = browser();
		assertEquals("/login?error", browser.signIn(tenantId, "sysadm", "sysadm"));
		assertEquals("/", browser.signIn(tenantId, "sysadm", "Own-Secret-1"));
	}
}
