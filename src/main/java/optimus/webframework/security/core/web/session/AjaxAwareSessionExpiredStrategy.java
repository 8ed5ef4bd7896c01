package optimus.webframework.security.core.web.session;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import optimus.webframework.core.utils.RequestUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.DefaultRedirectStrategy;
import org.springframework.security.web.RedirectStrategy;
import org.springframework.security.web.session.SessionInformationExpiredEvent;
import org.springframework.security.web.session.SessionInformationExpiredStrategy;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.Assert;

/**
 * An extended version of Spring Security's {@link SimpleRedirectSessionInformationExpiredStrategy}. In contrast to
 * it a HTTP error 401 is send in case of Ajax requests.
 *
 */
public class AjaxAwareSessionExpiredStrategy implements SessionInformationExpiredStrategy {

    /********** STATIC ************************************************************************************************/

    private final static Logger logger = LoggerFactory.getLogger(AjaxAwareSessionExpiredStrategy.class);

    /********** INSTANCE **********************************************************************************************/

    private final String destinationUrl;

    /**
     * Relative URLs are resolved against the context path by the default strategy.
     */
    private final RedirectStrategy redirectStrategy = new DefaultRedirectStrategy();


    /**
     * Instantiates a new ajax aware session expired strategy.
     *
     * @param destinationUrl
     *            The url to which a vistor should be redirected in case of non-ajax calls.
     */
    public AjaxAwareSessionExpiredStrategy(String destinationUrl) {
        // Same check as in the invalid session strategy: the URL must start with '/' or 'http(s)'.
        Assert.isTrue(UrlUtils.isValidRedirectUrl(destinationUrl), "'destinationUrl' must start with '/' or with 'http(s)'");
        this.destinationUrl = destinationUrl;
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.web.session.SessionInformationExpiredStrategy#onExpiredSessionDetected(org
     * .springframework.security.web.session.SessionInformationExpiredEvent)
     */
    public void onExpiredSessionDetected(SessionInformationExpiredEvent event) throws IOException {

        // Ajax callers get a 401, which script code can detect, instead of a redirect that
        // XMLHttpRequest would follow silently.
        if (RequestUtils.isAjaxRequest(event.getRequest())) {
            logger.warn("Ajax request requires authentication after invalid session detected");
            event.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
        } else {
            // Unlike the invalid session strategy, no new session is created before redirecting.
            logger.debug("Redirecting to '{}'", destinationUrl);
            redirectStrategy.sendRedirect(event.getRequest(), event.getResponse(), destinationUrl);
        }
    }
}
