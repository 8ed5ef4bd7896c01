package optimus.webframework.security.core.web.session;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import optimus.webframework.security.core.TenantUser;
import optimus.webframework.security.core.i18n.SecurityMessageSource;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.web.authentication.session.SessionAuthenticationException;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.util.Assert;

/**
 * Extended version of {@code ConcurrentSessionControlStrategy} which can handle {@code TenantUser} instances with a
 * cutomized maximum number of allowed sessions.
 *
 */
public class ConcurrentSessionAuthenticationStrategy implements SessionAuthenticationStrategy {

    /********** STATIC ************************************************************************************************/

    private static String MAX_SESSIONS_EXCEEDED_CODE = "security.concurrentSessionStrategy.maxSessionsExceeded";
    /**
     * {0} is filled with the allowed session count, e.g. 1 gives "The maximum number of 1 sessions
     * for this user exceeded."
     */
    private static String MAX_SESSIONS_EXCEEDED_MSG = "The maximum number of {0} sessions for this user exceeded.";

    /********** INSTANCE **********************************************************************************************/

    private int maximumSessions = 1;

    private final SessionRegistry sessionRegistry;

    private final MessageSourceAccessor messages = SecurityMessageSource.getAccessor();


    /**
     * Instantiates a new concurrent session authentication strategy.
     *
     * @param sessionRegistry
     *            The session registry to be used.
     */
    public ConcurrentSessionAuthenticationStrategy(SessionRegistry sessionRegistry) {
        Assert.notNull(sessionRegistry, "'sessionRegistry' cannot be null");
        this.sessionRegistry = sessionRegistry;
    }


    /**
     * Sets the maximum sessions for a principal. Will be used if principal is not an instance of {@code TenantUser}.
     *
     * @param maximumSessions
     *            The max. number of allowed sessions, -1 means unlimited.
     */
    public void setMaximumSessions(int maximumSessions) {
        // Zero and negative values both become -1, meaning unlimited. For example, 0 gives -1 and
        // 3 stays 3.
        this.maximumSessions = maximumSessions > 0 ? maximumSessions : -1;
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.web.authentication.session.SessionAuthenticationStrategy#
     * onAuthentication(org.springframework.security.core.Authentication, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    public void onAuthentication(Authentication authentication, HttpServletRequest request, HttpServletResponse response)
            throws SessionAuthenticationException {

        // Expired sessions are excluded, so sessions marked by expireNow do not count against the
        // limit.
        final List<SessionInformation> sessions = sessionRegistry.getAllSessions(authentication.getPrincipal(), false);
        final int sessionCount = sessions.size();
        final int allowedSessions = getAllowedSessions(authentication);

        // still below the allowed number of sessions
        if (sessionCount < allowedSessions) {
            // With -1 (unlimited) this check never passes, so the next check handles that case.
            return;
        }

        // unlimited session number
        if (allowedSessions == -1) {
            return;
        }

        // do session match
        if (sessionCount == allowedSessions) {
            // At the limit, logging in again from a session already counted is allowed. For
            // example, with a limit of 2, two sessions and the current one among them, the login
            // passes, but a third separate session is rejected.
            final HttpSession session = request.getSession(false);
            if (session != null) {
                for (SessionInformation si : sessions) {
                    if (si.getSessionId().equals(session.getId())) {
                        return;
                    }
                }
            }
        }

        // Reached when the count exceeds the limit, or equals it without including the current
        // session.
        throw new SessionAuthenticationException(messages.getMessage(MAX_SESSIONS_EXCEEDED_CODE,
                new Object[] { Integer.valueOf(allowedSessions) }, MAX_SESSIONS_EXCEEDED_MSG));
    }


    private int getAllowedSessions(Authentication authentication) {

        Object principal = authentication.getPrincipal();
        if (principal instanceof TenantUser) {
            // A TenantUser's own limit replaces the configured maximum. Values below 1 mean
            // unlimited, e.g. 0 gives -1.
            int maxSessions = ((TenantUser) principal).getMaxSessions();

            if (maxSessions < 1) {
                return -1;
            }

            return maxSessions;
        }

        return maximumSessions;
    }
}
