/*
 * Adapts a spring-session Session to Spring Security's SessionInformation, and also exposes the
 * creation time, user agent, remote address and inactivity timeout. The constructor copies every
 * value out of the session once, so later changes to the stored session are not seen by an
 * instance. Expiry is kept as a session attribute: expireNow writes it back through the
 * repository, and a later instance built from the saved session reads it and starts out expired.
 * The principal name comes from the spring-session index attribute, with the stored security
 * context as a fallback.
 */
package optimus.webframework.security.core.web.session;

import java.util.Date;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.session.SessionInformation;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.session.SessionRepository;

class SpringSessionInformation<S extends Session> extends SessionInformation implements HttpSessionInformation {

    /********** STATIC ************************************************************************************************/

    private static final long serialVersionUID = 1L;

    /**
     * Attribute key that holds Boolean.TRUE once a session has been expired; SpringSessionRegistry
     * also reads it to skip such sessions.
     */
    static final String EXPIRED_ATTR = SpringSessionInformation.class.getName() + ".EXPIRED";

    /**
     * Key under which Spring Security's HttpSessionSecurityContextRepository stores the
     * SecurityContext by default.
     */
    private static final String SPRING_SECURITY_CONTEXT = "SPRING_SECURITY_CONTEXT";


    /********** INSTANCE **********************************************************************************************/

    private final Date createdAt;
    private final String userAgent;
    private final String remoteAddress;
    private final int maxInactiveInterval;
    private final SessionRepository<S> sessionRepository;


    /**
     * Instantiates a new spring session information.
     *
     * @param session
     *            The session object from {@code SessionRepository}.
     * @param sessionRepository
     *            The session repository instance associated with this application.
     */
    SpringSessionInformation(S session, SessionRepository<S> sessionRepository) {
        // The principal has to be computed before super runs, which is why a static helper is
        // used; the last-accessed time becomes SessionInformation's last request time.
        super(getPrincipal(session), session.getId(), Date.from(session.getLastAccessedTime()));

        // check if session has already been created as expired
        Boolean expired = session.getAttribute(EXPIRED_ATTR);
        // Boolean.TRUE.equals treats a missing attribute (null) as not expired.
        if (Boolean.TRUE.equals(expired)) {
            super.expireNow();
        }

        this.createdAt = Date.from(session.getCreationTime());
        this.userAgent = getUserAgent(session);
        this.remoteAddress = getRemoteAddress(session);
        this.maxInactiveInterval = (int) session.getMaxInactiveInterval().getSeconds();
        this.sessionRepository = sessionRepository;
    }


    /*
     * (non-Javadoc)
     * @see optimus.webframework.security.core.web.session.HttpSessionInformation#getCreatedAt()
     */
    @Override
    public Date getCreatedAt() {
        return createdAt;
    }


    /*
     * (non-Javadoc)
     * @see optimus.webframework.security.core.web.session.HttpSessionInformation#getUserAgent()
     */
    @Override
    public String getUserAgent() {
        return userAgent;
    }


    /*
     * (non-Javadoc)
     * @see optimus.webframework.security.core.web.session.HttpSessionInformation#getRemoteAddress()
     */
    @Override
    public String getRemoteAddress() {
        return remoteAddress;
    }


    /*
     * (non-Javadoc)
     * @see optimus.webframework.security.core.web.session.HttpSessionInformation#getMaxInactiveInterval()
     */
    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.core.session.SessionInformation#expireNow()
     */
    @Override
    public void expireNow() {
        // The in-memory flag is set first, so this object reports expired even when the session is
        // no longer in the repository.
        super.expireNow();

        // mark in attributes that the session has already expired
        final S session = sessionRepository.findById(getSessionId());
        // The session may already be gone, and then only the in-memory flag changes. The save is
        // needed because attributes set on a loaded session are only persisted once it is saved.
        if (session != null) {
            session.setAttribute(EXPIRED_ATTR, Boolean.TRUE);
            sessionRepository.save(session);
        }
    }


    private static String getPrincipal(Session session) {
        // The indexed principal-name attribute is preferred, because it is the same value the
        // repository searches by.
        String principal = session.getAttribute(FindByIndexNameSessionRepository.PRINCIPAL_NAME_INDEX_NAME);
        if (principal != null) {
            return principal;
        }

        SecurityContext context = session.getAttribute(SPRING_SECURITY_CONTEXT);
        if (context != null && context.getAuthentication() != null) {
            return context.getAuthentication().getName();
        }

        // An empty string is the result when neither attribute yields a name.
        return "";
    }


    private static String getUserAgent(Session session) {
        // HttpSessionDetails turns blank values into "UNKNOWN", while a session with no details
        // attribute yields "".
        HttpSessionDetails details = session.getAttribute(HttpSessionDetails.DETAILS_ATTR);
        if (details != null) {
            return details.getUserAgent();
        }

        return "";
    }


    private static String getRemoteAddress(Session session) {
        HttpSessionDetails details = session.getAttribute(HttpSessionDetails.DETAILS_ATTR);
        if (details != null) {
            return details.getRemoteAddress();
        }

        return "";
    }
}
