/*
 * Answers Spring Security's session-registry queries directly from a spring-session repository
 * that can find sessions by principal name, so the registry keeps no state of its own. Lookups
 * wrap each stored session in a SpringSessionInformation that holds the same repository, so
 * expiring one writes its flag back to storage. Registering, refreshing and removing do nothing,
 * because the repository already holds the sessions and their access times. Listing all principals
 * is not supported.
 */
package optimus.webframework.security.core.web.session;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import optimus.webframework.security.core.TenantUser;

import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistry;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.session.FindByIndexNameSessionRepository;
import org.springframework.session.Session;
import org.springframework.util.Assert;

/**
 * Implementation of {@link SessionRegistry} based on spring-session project.
 *
 *
 * @param <S>
 *            The spring session implementation type.
 */
public class SpringSessionRegistry<S extends Session> implements SessionRegistry {

    /********** INSTANCE **********************************************************************************************/

    private final FindByIndexNameSessionRepository<S> sessionRepository;


    /**
     * Instantiates a new spring session registry.
     *
     * @param sessionRepository
     *            The session repository instance from spring-session project.
     */
    public SpringSessionRegistry(FindByIndexNameSessionRepository<S> sessionRepository) {
        // Every query goes through this repository, so it is required at construction.
        Assert.notNull(sessionRepository, "'sessionRepository' must not be null");
        this.sessionRepository = sessionRepository;
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.core.session.SessionRegistry#getAllPrincipals()
     */
    @Override
    public List<Object> getAllPrincipals() {
        // A caller that enumerates principals gets this exception rather than an empty list.
        throw new UnsupportedOperationException("SpringSessionRegistry does not support retrieving all principals");
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.core.session.SessionRegistry#getAllSessions(java.lang.Object, boolean)
     */
    @Override
    public List<SessionInformation> getAllSessions(Object principal, boolean includeExpiredSessions) {
        // A null principal is rejected here, before principalName would call toString on it.
        Assert.notNull(principal, "'principal' must not be null.");

        // The map is keyed by session id, and only its values are used. The name must match the
        // stored index value, which principalName derives.
        Collection<S> sessions = sessionRepository.findByPrincipalName(principalName(principal)).values();

        List<SessionInformation> result = new ArrayList<>();
        for (S session : sessions) {

            // skip expired sessions
            if (!includeExpiredSessions) {
                // A session without the attribute counts as active. Example: with two stored
                // sessions, one of them flagged, passing false returns one entry; passing true
                // returns both, and the flagged one reports isExpired true.
                boolean sessionExpired = Boolean.TRUE.equals(session.getAttribute(SpringSessionInformation.EXPIRED_ATTR));
                if (sessionExpired) {
                    continue;
                }
            }

            // add to result
            result.add(new SpringSessionInformation<S>(session, sessionRepository));
        }

        // The result is an empty list, not null, when the principal has no sessions.
        return result;
    }


    /*
     * (non-Javadoc)
     * @see
     * org.springframework.security.core.session.SessionRegistry#registerNewSession(java.lang.String, java.lang.Object)
     */
    @Override
    public void registerNewSession(String sessionId, Object principal) {
        // NOOP
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.core.session.SessionRegistry#getSessionInformation(java.lang.String)
     */
    @Override
    public SessionInformation getSessionInformation(String sessionId) {
        Assert.hasText(sessionId, "'sessionId' must not be null or empty.");

        // An unknown or deleted id yields null from findById, and that null is passed on to the
        // caller.
        S session = sessionRepository.findById(sessionId);
        if (session != null) {
            return new SpringSessionInformation<S>(session, sessionRepository);
        }

        return null;
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.core.session.SessionRegistry#refreshLastRequest(java.lang.String)
     */
    @Override
    public void refreshLastRequest(String sessionId) {
        // framework updates session lastAccess time automatically with each request
    }


    /*
     * (non-Javadoc)
     * @see org.springframework.security.core.session.SessionRegistry#removeSessionInformation(java.lang.String)
     */
    @Override
    public void removeSessionInformation(String sessionId) {
        // NOOP
    }


    /**
     * The order of the checks matters: a TenantUser that is also a UserDetails is indexed by
     * getPrincipalName, not by username. Any other object, for example a String, falls through to
     * toString.
     */
    private String principalName(Object principal) {
        if (principal instanceof TenantUser) {
            return ((TenantUser) principal).getPrincipalName();
        } else if (principal instanceof UserDetails) {
            return ((UserDetails) principal).getUsername();
        } else if (principal instanceof Principal) {
            return ((Principal) principal).getName();
        }

        return principal.toString();
    }

}
