package optimus.webframework.security.config;

import optimus.webframework.security.core.web.handler.PasswordExpiredInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Sends users with an expired password to the change page from every page but the sign-in,
 * sign-out and password pages and static files; / shows the home view.
 */
@Configuration
public class WebMvcConfiguration implements WebMvcConfigurer {

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		registry.addInterceptor(new PasswordExpiredInterceptor()).excludePathPatterns(SecurityConfiguration.PUBLIC_PATHS)
				.excludePathPatterns("/passwordExpired", "/changePassword", "/logout");
	}

	@Override
	public void addViewControllers(ViewControllerRegistry registry) {
		registry.addViewController("/").setViewName("home");
	}

}
