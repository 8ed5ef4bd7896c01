/*
 * Checks session handling: the per-user limit on concurrent sessions, listing and expiring
 * sessions through SpringSessionRegistry, unknown session cookies, and role checks on the
 * RolesTestEndpoints paths. userWithMaxSessions makes a tenant whose alice holds REPORTS and has a
 * given session limit, and sessions looks her sessions up by a principal built from tenant and
 * name. Expired sessions are answered by request type: AJAX requests get 401 and page requests a
 * redirect to /login?expired.
 */
package optimus.webframework.security.web;

import static optimus.webframework.security.web.Browser.location;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import optimus.webframework.security.core.web.session.HttpSessionInformation;
import optimus.webframework.security.core.web.session.SpringSessionRegistry;
import optimus.webframework.security.model.User;
import optimus.webframework.security.utils.SecurityUtils;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.session.SessionInformation;

class SessionsTest extends WebTestSupport {

	/**
	 * Header name and value that make a request look like XMLHttpRequest, which turns the
	 * expired-session answer from a redirect into 401.
	 */
	private static final String[] AJAX = { "X-Requested-With", "XMLHttpRequest" };

	@Autowired
	private SpringSessionRegistry<?> sessionRegistry;

	private String userWithMaxSessions(int maxSessions) {
		String tenantId = newTenant();
		User user = newUser(tenantId, "alice", "secret", "REPORTS");
		user.setMaxSessions(maxSessions);
		userService.update(user, false);
		return tenantId;
	}

	/**
	 * The false argument leaves expired sessions out, so the list becomes empty once every session
	 * is expired.
	 */
	private List<SessionInformation> sessions(String tenantId) {
		return sessionRegistry.getAllSessions(SecurityUtils.createDummyPrincipal(tenantId, "alice"), false);
	}

	@Test
	void limitsTheUsersConcurrentSessions() {
		String tenantId = userWithMaxSessions(1);
		Browser first = browser();
		assertEquals("/", first.signIn(tenantId, "alice", "secret"));
		Browser second = browser();
		assertEquals("/login?error", second.signIn(tenantId, "alice", "secret"));
		assertEquals("The maximum number of 1 sessions for this user exceeded.", loginError(second));
		// Signing in again in the browser that already holds the one allowed session still
		// succeeds.
		assertEquals("/", first.signIn(tenantId, "alice", "secret"));
	}

	@Test
	void aUserWithoutLimitHasAnyNumberOfSessions() {
		// -1 means no limit here: three browsers all get in, and all three sessions are listed.
		String tenantId = userWithMaxSessions(-1);
		for (int i = 0; i < 3; i++) {
			assertEquals("/", browser().signIn(tenantId, "alice", "secret"));
		}
		assertEquals(3, sessions(tenantId).size());
	}

	@Test
	void listsAndExpiresTheUsersSessions() {
		String tenantId = userWithMaxSessions(-1);
		Browser page = browser();
		// Posts the login form directly so it can set a User-Agent, which lets this browser's
		// session be picked out of the registry below.
		page.send(page.request("/login", "User-Agent", "TestAgent/1.0", "Content-Type", "application/x-www-form-urlencoded")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("tenantId=" + tenantId + "&username=alice&password=secret")).build());
		Browser ajax = browser();
		ajax.signIn(tenantId, "alice", "secret");
		List<SessionInformation> sessions = sessions(tenantId);
		assertEquals(2, sessions.size());
		HttpSessionInformation info = (HttpSessionInformation) sessions.stream()
				.filter(s -> ((HttpSessionInformation) s).getUserAgent().equals("TestAgent/1.0")).findFirst().get();
		// The principal is shown as the user name followed by the tenant in brackets, and the
		// address is the loopback one the test client connects from.
		assertEquals("alice [" + tenantId + "]", info.getPrincipal());
		assertEquals("127.0.0.1", info.getRemoteAddress());
		assertNotNull(info.getCreatedAt());
		assertNotNull(info.getLastRequest());

		for (SessionInformation session : sessions) {
			session.expireNow();
		}
		assertTrue(sessions(tenantId).isEmpty());
		assertEquals(401, ajax.get("/userProfile", AJAX).statusCode());
		assertEquals("/login?expired", location(page.get("/userProfile")));
		assertEquals("Your current session is expired or invalid. Please login again.", error(page.get("/login?expired")));
	}

	@Test
	void treatsAnUnknownSessionIdAsExpired() {
		// Base64 of a random UUID, shaped like a session cookie value but naming no stored
		// session.
		String unknown = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
		Browser page = browser();
		page.setCookie("SESSION", unknown);
		assertEquals("/login?expired", location(page.get("/userProfile")));
		Browser ajax = browser();
		ajax.setCookie("SESSION", unknown);
		assertEquals(401, ajax.get("/userProfile", AJAX).statusCode());
	}

	@Test
	void anAuthorityIsARoleWithoutPrefix() {
		String tenantId = userWithMaxSessions(-1);
		newUser(tenantId, "bob", "secret", "ADMIN");
		Browser alice = browser();
		alice.signIn(tenantId, "alice", "secret");
		Browser bob = browser();
		bob.signIn(tenantId, "bob", "secret");
		for (String path : new String[] { "web", "method", "jsr250" }) {
			assertEquals(path, alice.get("/roles/" + path).body());
			assertEquals(403, bob.get("/roles/" + path).statusCode(), path);
		}
		assertEquals("true", alice.get("/roles/request").body());
		assertEquals("false", bob.get("/roles/request").body());
	}
}
