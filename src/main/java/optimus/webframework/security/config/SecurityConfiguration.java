/*
 * Builds the application's Spring Security filter chain. Each of the three tenant sign-in filters
 * gets injection, one ProviderManager over the tenant provider, a shared session strategy and,
 * when remember-me is on, the persistent remember-me services. Each filter then takes the
 * username-password filter's place in the chain. Sessions are tracked by a registry over the
 * Spring Session repository, which the concurrent-session filter checks on each request. Paths in
 * PUBLIC_PATHS stay open and every other request needs a signed-in user.
 */
package optimus.webframework.security.config;

import java.util.Arrays;

import optimus.webframework.security.core.auth.TenantUserAuthenticationProvider;
import optimus.webframework.security.core.web.auth.TenantEncryptedParameterAuthenticationFilter;
import optimus.webframework.security.core.web.auth.TenantRequestParameterAuthenticationFilter;
import optimus.webframework.security.core.web.auth.TenantRequestParameterAuthenticationSuccessHandler;
import optimus.webframework.security.core.web.auth.TenantUsernamePasswordAuthenticationFilter;
import optimus.webframework.security.core.web.handler.AjaxAwareAccessDeniedHandler;
import optimus.webframework.security.core.web.session.AjaxAwareInvalidSessionStrategy;
import optimus.webframework.security.core.web.session.AjaxAwareSessionExpiredStrategy;
import optimus.webframework.security.core.web.session.ConcurrentSessionAuthenticationStrategy;
import optimus.webframework.security.core.web.session.HttpSessionDetails;
import optimus.webframework.security.core.web.session.SpringSessionRegistry;
import optimus.webframework.security.rememberme.PersistentRememberMeServices;
import optimus.webframework.security.rememberme.RememberMeTokenRepository;
import optimus.webframework.security.service.UserDetailsService;
import optimus.webframework.security.service.UserSettingsService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.server.ErrorPage;
import org.springframework.boot.web.server.ErrorPageRegistrar;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.rememberme.CookieTheftException;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.session.ConcurrentSessionFilter;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;

/**
 * Joins the module's sign-in filters, provider, remember-me and session parts into Spring
 * Security's filter chain, as the settings under "security." switch them on.
 */
@Configuration
@EnableConfigurationProperties(SecurityProperties.class)
@EnableGlobalMethodSecurity(prePostEnabled = true, jsr250Enabled = true)
public class SecurityConfiguration {

	/**
	 * This URL is also the target of the entry point, of failed sign-ins (with ?error) and of
	 * logout (with ?logout).
	 */
	private static final String LOGIN_URL = "/login";
	/**
	 * Both the concurrent-session filter and the invalid-session strategy use it, so an expired or
	 * invalid session lands on the sign-in page's expired view.
	 */
	private static final String EXPIRED_URL = "/login?expired";

	/** Open to everyone: the sign-in and error pages and the static files. */
	static final String[] PUBLIC_PATHS = { LOGIN_URL, "/error", "/css/**", "/js/**", "/images/**", "/favicon.ico" };

	/**
	 * Static, so Spring can create this bean without first creating the configuration class.
	 */
	@Bean
	public static RolesPrefixPostProcessor rolesPrefixPostProcessor() {
		return new RolesPrefixPostProcessor();
	}

	@Bean
	public TenantUserAuthenticationProvider tenantUserAuthenticationProvider() {
		return new TenantUserAuthenticationProvider();
	}

	/**
	 * The concurrency strategy and the concurrent-session filter share this registry, so both see
	 * the same sessions, which the repository finds by principal name.
	 */
	@Bean
	public <S extends Session> SpringSessionRegistry<S> sessionRegistry(FindByIndexNameSessionRepository<S> sessionRepository) {
		return new SpringSessionRegistry<S>(sessionRepository);
	}

	/**
	 * A stolen remember-me cookie, which the remember-me filter lets through, shows the sign-in page
	 * with the theft message.
	 */
	@Bean
	public ErrorPageRegistrar cookieTheftErrorPage() {
		// The servlet container forwards to the sign-in URL when this exception type escapes the
		// filter chain.
		return registry -> registry.addErrorPages(new ErrorPage(CookieTheftException.class, LOGIN_URL));
	}

	/**
	 * The remember-me key placeholder has no default, so the setting must be present even when
	 * remember-me is switched off.
	 */
	@Bean
	public SecurityFilterChain securityFilterChain(HttpSecurity http, SecurityProperties properties,
			TenantUserAuthenticationProvider provider, SpringSessionRegistry<?> sessionRegistry,
			UserDetailsService userDetailsService, UserSettingsService userSettingsService,
			RememberMeTokenRepository rememberMeTokenRepository, @Value("${security.remember-me.key}") String rememberMeKey,
			AutowireCapableBeanFactory beanFactory) throws Exception {

		// Concurrency check, session fixation protection, then the session's details.
		SessionAuthenticationStrategy sessionStrategy = new CompositeSessionAuthenticationStrategy(Arrays.asList(
				new ConcurrentSessionAuthenticationStrategy(sessionRegistry), new ChangeSessionIdAuthenticationStrategy(),
				(authentication, request, response) -> request.getSession().setAttribute(HttpSessionDetails.DETAILS_ATTR,
						new HttpSessionDetails(request.getHeader("User-Agent"), request.getRemoteAddr()))));

		// Stays null when remember-me is off; the filter loop checks this before it hands the
		// services on.
		PersistentRememberMeServices rememberMeServices = null;
		if (properties.isEnableRememberMe()) {
			rememberMeServices = new PersistentRememberMeServices(rememberMeKey, userDetailsService,
					userSettingsService, rememberMeTokenRepository);
			// The remember-me provider checks that tokens carry this key, so it must be the same
			// key the services sign their tokens with.
			http.rememberMe().rememberMeServices(rememberMeServices).key(rememberMeKey);
		}

		// A manager of its own that holds only the tenant provider, shared by all three filters.
		AuthenticationManager authenticationManager = new ProviderManager(provider);
		// The two parameter filters get their own success handler, while the form filter keeps the
		// one it inherits from UsernamePasswordAuthenticationFilter.
		TenantRequestParameterAuthenticationFilter requestParameterFilter = new TenantRequestParameterAuthenticationFilter();
		requestParameterFilter.setAuthenticationSuccessHandler(new TenantRequestParameterAuthenticationSuccessHandler());
		TenantEncryptedParameterAuthenticationFilter encryptedParameterFilter = new TenantEncryptedParameterAuthenticationFilter();
		encryptedParameterFilter.setAuthenticationSuccessHandler(new TenantRequestParameterAuthenticationSuccessHandler());
		// The parameter filters are handled as TenantUsernamePasswordAuthenticationFilter, so they
		// all go through the same setup.
		for (TenantUsernamePasswordAuthenticationFilter filter : Arrays.asList(new TenantUsernamePasswordAuthenticationFilter(),
				requestParameterFilter, encryptedParameterFilter)) {
			// These filters are created with new and are not Spring beans, so injection is applied
			// to them here.
			beanFactory.autowireBean(filter);
			filter.setAuthenticationManager(authenticationManager);
			filter.setSessionAuthenticationStrategy(sessionStrategy);
			filter.setAuthenticationFailureHandler(new SimpleUrlAuthenticationFailureHandler(LOGIN_URL + "?error"));
			if (rememberMeServices != null) {
				filter.setRememberMeServices(rememberMeServices);
			}
			// Checks the settings just made, such as the authentication manager. It must run after
			// the setters and before the filter joins the chain.
			filter.afterPropertiesSet();
			// All three take the place of the username-password filter, so each runs at the point
			// where form sign-in would.
			http.addFilterAt(filter, UsernamePasswordAuthenticationFilter.class);
		}

		// CSRF protection stays on unless SecurityProperties turns it off.
		if (!properties.isEnableCsrf()) {
			http.csrf().disable();
		}
		// This replaces the default concurrent-session filter with one that uses this registry and
		// answers expired sessions through the Ajax-aware strategy. Session management reuses the
		// filters' strategy, so the same checks apply there.
		http.addFilterAt(new ConcurrentSessionFilter(sessionRegistry, new AjaxAwareSessionExpiredStrategy(EXPIRED_URL)),
				ConcurrentSessionFilter.class)
			.authorizeRequests()
				.antMatchers(PUBLIC_PATHS).permitAll()
				.anyRequest().authenticated()
			.and().exceptionHandling()
				.authenticationEntryPoint(new LoginUrlAuthenticationEntryPoint(LOGIN_URL))
				.accessDeniedHandler(new AjaxAwareAccessDeniedHandler())
			.and().sessionManagement()
				.sessionAuthenticationStrategy(sessionStrategy)
				.invalidSessionStrategy(new AjaxAwareInvalidSessionStrategy(EXPIRED_URL))
			.and().logout()
				.logoutUrl("/logout")
				.logoutSuccessUrl(LOGIN_URL + "?logout");
		return http.build();
	}

}
