/*
 * Adds, at order 1, a filter chain that matches only /roles/web, so that path is checked by a URL
 * rule. The other three paths rely on @PreAuthorize, @RolesAllowed or isUserInRole instead. Each
 * endpoint returns its own name, or true or false for /roles/request, so a test can tell from the
 * body which check let it through.
 */
package optimus.webframework.security.web;

import javax.annotation.security.RolesAllowed;
import javax.servlet.http.HttpServletRequest;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Pages of the application that the tests stand for, which ask for the role REPORTS in web
 * security, method security and the servlet request.
 */
@Configuration
@RestController
public class RolesTestEndpoints {

	/**
	 * antMatcher limits this chain to /roles/web, so requests to other paths are not matched by
	 * it.
	 */
	@Bean
	@Order(1)
	public SecurityFilterChain rolesTestChain(HttpSecurity http) throws Exception {
		return http.antMatcher("/roles/web").authorizeRequests().anyRequest().access("hasRole('REPORTS')").and().build();
	}

	@GetMapping("/roles/web")
	public String web() {
		return "web";
	}

	@GetMapping("/roles/method")
	@PreAuthorize("hasRole('REPORTS')")
	public String method() {
		return "method";
	}

	@GetMapping("/roles/jsr250")
	@RolesAllowed("REPORTS")
	public String jsr250() {
		return "jsr250";
	}

	@GetMapping("/roles/request")
	public String request(HttpServletRequest request) {
		return Boolean.toString(request.isUserInRole("REPORTS"));
	}
}
