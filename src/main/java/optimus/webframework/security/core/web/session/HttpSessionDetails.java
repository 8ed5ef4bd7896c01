package optimus.webframework.security.core.web.session;

import java.io.Serializable;

import org.springframework.util.StringUtils;

/**
 * Stores the visitor's user agent and address in the session, so they can be shown later through
 * HttpSessionInformation.
 */
public class HttpSessionDetails implements Serializable {

    /********** STATIC ************************************************************************************************/

    public static final String DETAILS_ATTR = HttpSessionDetails.class.getName() + ".DETAILS";

    /**
     * Instances live in session storage, so changing this value makes previously stored sessions
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /********** INSTANCE **********************************************************************************************/

    private final String userAgent;

    private final String remoteAddress;


    /**
     * Instantiates a new http session details.
     *
     * @param userAgent
     *            The user's agent.
     * @param remoteAddress
     *            The visitor's ip address.
     */
    public HttpSessionDetails(String userAgent, String remoteAddress) {
        this.userAgent = userAgent;
        this.remoteAddress = remoteAddress;
    }


    /**
     * Gets the user agent.
     *
     * @return The user's agent.
     */
    public String getUserAgent() {
        if (!StringUtils.hasText(userAgent)) {
            // Null, empty and whitespace-only values all read as "UNKNOWN".
            return "UNKNOWN";
        }

        return userAgent;
    }


    /**
     * Gets the remote address.
     *
     * @return The visitor's remote address.
     */
    public String getRemoteAddress() {
        if (!StringUtils.hasText(remoteAddress)) {
            return "UNKNOWN";
        }

        return remoteAddress;
    }
}
