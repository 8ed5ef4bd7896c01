package optimus.webframework.security.core.web.session;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import optimus.webframework.core.utils.RequestUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.session.InvalidSessionStrategy;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.Assert;

/**
 * Strategy used to handle a requested session id which has become invalid. If it is an Ajax request HTTP error 401 is sent,
 * otherwise a redirect to a fixed {@code destinationUrl} is done.
 *
 */
public class AjaxAwareInvalidSessionStrategy implements InvalidSessionStrategy {

    /********** STATIC ************************************************************************************************/

    private final static Logger logger = LoggerFactory.getLogger(AjaxAwareInvalidSessionStrategy.class);

    /********** INSTANCE **********************************************************************************************/

    private final String destinationUrl;
    /**
     * Defaults to true, so a fresh session exists before the redirect is sent.
     */
    private boolean createNewSession = true;

    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();


    /**
     * Instantiates a new ajax aware invalid session strategy.
     *
     * @param destinationUrl
     *            The url to which a vistor should be redirected in case of non-ajax calls.
     */
    public AjaxAwareInvalidSessionStrategy(String destinationUrl) {
        // Fails at construction, so a bad URL is caught at startup rather than on the first
        // invalid session.
        Assert.isTrue(UrlUtils.isValidRedirectUrl(destinationUrl), "'destinationUrl' must start with '/' or with 'http(s)'");
        this.destinationUrl = destinationUrl;
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.web.session.InvalidSessionStrategy#onInvalidSessionDetected(javax.servlet.http
     * .HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public void onInvalidSessionDetected(HttpServletRequest request, HttpServletResponse response) throws IOException {

        // Ajax callers get a 401 rather than a redirect, which XMLHttpRequest would follow
        // silently and return the target page as the response.
        if (RequestUtils.isAjaxRequest(request)) {
            logger.warn("Ajax request requires authentication after invalid session detected");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            // Creating a session here means the redirected request carries a valid session id
            // rather than the invalid one, which would otherwise trigger this strategy again.
            if (createNewSession) {
                request.getSession();
            }

            logger.debug("Redirecting to '{}'", destinationUrl);
            redirectStrategy.sendRedirect(request, response, destinationUrl);
        }
    }


    /**
     * Sets if a new session should be created when redirecting to the destination URL. Defaults to {@code true}.
     *
     * @param createNewSession
     *            If a new session should be created true, otherwise false.
     */
    public void setCreateNewSession(boolean createNewSession) {
        this.createNewSession = createNewSession;
    }
}
