package optimus.webframework.security.core.web.session;

import java.util.Date;

/**
 * Describes a session like {@code SessionInformation} does, with additional http properties.
 *
 */
public interface HttpSessionInformation {

    /**
     * Gets the principal's name, as retrieved from the authentication object in the security context.
     *
     * @return The principal's name.
     */
    Object getPrincipal();

    /**
     * Gets the session id.
     *
     * @return The session id.
     */
    String getSessionId();


    /**
     * Gets the creation time of the session.
     *
     * @return Creation time.
     */
    Date getCreatedAt();


    /**
     * Gets the date of the last request using this session.
     *
     * @return the date of the last incoming request.
     */
    Date getLastRequest();


    /**
     * Gets the visitor's browser user-agent.
     *
     * @return The user-agent.
     */
    String getUserAgent();


    /**
     * Gets the visitor's remoteAddress
     *
     * @return The user's remoteAddress.
     */

    String getRemoteAddress();


    /**
     * Return the maximum inactive interval (in seconds) before this session is invalidated.
     *
     * @return Maximum inactive interval.
     */
    int getMaxInactiveInterval();
}
