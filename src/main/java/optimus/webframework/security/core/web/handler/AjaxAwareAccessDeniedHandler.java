package optimus.webframework.security.core.web.handler;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import optimus.webframework.core.utils.RequestUtils;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.security.web.csrf.InvalidCsrfTokenException;
import org.springframework.security.web.csrf.MissingCsrfTokenException;

/**
 * An {@link AccessDeniedHandler} implementation which sends an error code 401 response in case of an Ajax request when a
 * missing or invalid CSRF token signals an authentication failure.
 *
 */
public class AjaxAwareAccessDeniedHandler extends AccessDeniedHandlerImpl {

    /*
     * (non-Javadoc)
     * @see
     * org.springframework.security.web.access.AccessDeniedHandlerImpl#handle(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse,
     * org.springframework.security.access.AccessDeniedException)
     */
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException)
            throws IOException, ServletException {

        // Only CSRF failures on Ajax requests get a 401, so the client script can react to a lost
        // session instead of receiving an HTML error page.
        if ( (accessDeniedException instanceof MissingCsrfTokenException
                || accessDeniedException instanceof InvalidCsrfTokenException) && RequestUtils.isAjaxRequest(request)) {

            // The logger is inherited from the base handler.
            logger.warn("Ajax request requires authentication after invalid session detected");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            // All other denials, and CSRF failures on normal page requests, keep the base
            // handler's behaviour.
            super.handle(request, response, accessDeniedException);
        }
    }
}
