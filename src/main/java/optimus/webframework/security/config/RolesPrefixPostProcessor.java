/*
 * Strips Spring Security's default role prefix so that role checks compare authority names as
 * stored, e.g. hasRole('ADMIN') matches an authority 'ADMIN' rather than 'ROLE_ADMIN'. As a
 * BeanPostProcessor it sees every bean the container creates, and after each is initialized it
 * blanks the prefix on the four Spring Security types it recognizes, passing all beans back
 * unchanged otherwise.
 */
package optimus.webframework.security.config;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.PriorityOrdered;
import org.springframework.security.access.annotation.Jsr250MethodSecurityMetadataSource;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.web.access.expression.DefaultWebSecurityExpressionHandler;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestFilter;

/**
 * This removes the default role prefix of Spring (ROLE_).
 *
 */
public class RolesPrefixPostProcessor implements BeanPostProcessor, PriorityOrdered {

	@Override
	public int getOrder()
	{
		// Lowest possible int, so among PriorityOrdered post-processors this one is ordered first.
		return Integer.MIN_VALUE;
	}
	
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
	{
		// Running after initialization means the empty prefix is set once the bean's own setup has
		// finished.
		if (bean instanceof Jsr250MethodSecurityMetadataSource) {
			((Jsr250MethodSecurityMetadataSource) bean).setDefaultRolePrefix("");
			return bean;
		}
		if (bean instanceof DefaultMethodSecurityExpressionHandler) {
			((DefaultMethodSecurityExpressionHandler) bean).setDefaultRolePrefix("");
			return bean;
		}
		if (bean instanceof DefaultWebSecurityExpressionHandler) {
			((DefaultWebSecurityExpressionHandler) bean).setDefaultRolePrefix("");
			return bean;
		}
		if (bean instanceof SecurityContextHolderAwareRequestFilter) {
			((SecurityContextHolderAwareRequestFilter) bean).setRolePrefix("");
			return bean;
		}
		
		return bean;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
	{
		return bean;
	}

}
