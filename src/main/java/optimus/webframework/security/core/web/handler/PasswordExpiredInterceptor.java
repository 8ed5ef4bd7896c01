/*
 * Stops any request from a signed-in user whose credentials have expired, and redirects it to a
 * fixed URL before the controller runs. Only principals that are UserDetails are checked; all
 * other requests continue normally.
 */
package optimus.webframework.security.core.web.handler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class PasswordExpiredInterceptor extends HandlerInterceptorAdapter {

    private final static Logger logger = LoggerFactory.getLogger(PasswordExpiredInterceptor.class);

    /**
     * Redirect target; a path starting with '/' is prefixed with the request's context path by
     * DefaultRedirectStrategy.
     */
    private String passwordExpiredUrl = "/passwordExpired";

    private RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();

    /* (non-Javadoc)
     * @see org.springframework.web.servlet.handler.HandlerInterceptorAdapter#preHandle
     *      (javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, java.lang.Object)
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // A null principal means nobody is signed in; a non-null principal that is not an
        // Authentication would fail this cast.
        Authentication auth = (Authentication) request.getUserPrincipal();
        if (auth != null) {
            Object principal = auth.getPrincipal();
            if (principal != null && principal instanceof UserDetails) {
                UserDetails user = (UserDetails) principal;
                if (!user.isCredentialsNonExpired()) {
                    logger.debug("User credentials expired");

                    logger.debug("Redirecting to " + passwordExpiredUrl);
                    redirectStrategy.sendRedirect(request, response, passwordExpiredUrl);

                    // Returning false ends the interceptor chain, so the handler never runs and
                    // the redirect is the whole response.
                    return false;
                }
            }
        }

        return true;
    }
}
