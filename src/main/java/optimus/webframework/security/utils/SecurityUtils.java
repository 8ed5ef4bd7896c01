package optimus.webframework.security.utils;

import com.neuralt.crypto.CryptoUtil;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import optimus.webframework.security.core.TenantUser;
import optimus.webframework.security.model.User;

import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.web.WebAttributes;

public class SecurityUtils {

	/**
	 * Creates a {@link com.neuralt.crypto.CryptoUtil} based text encrypter.
	 * 
	 * @return text encrypter
	 */
	public static TextEncryptor standardTextEncryptor() {
		// Each call returns a new stateless encryptor that hands both directions to the static
		// CryptoUtil methods, so anything encrypted here must be decrypted by CryptoUtil.
		return new TextEncryptor() {
			public String encrypt(String text) {
				return CryptoUtil.encrypt(text);
			}

			public String decrypt(String encryptedText) {
				return CryptoUtil.decrypt(encryptedText);
			}
		};
	}

	/**
	 * Creates a dummy principal object, usually used to provide object when
	 * {@link org.springframework.security.core.Authentication} object is created
	 * with <code>null</code> principal.
	 * 
	 * @param user user
	 * @return dummy {@link TenantUser} principal
	 */
	public static Object createDummyPrincipal(User user) {
		// The user must not be null; only its tenant ID and username reach the principal.
		return createDummyPrincipal(user.getTenantId(), user.getUsername());
	}

	/**
	 * Creates a dummy principal object, usually used to provide object when
	 * {@link org.springframework.security.core.Authentication} object is created
	 * with <code>null</code> principal.
	 * 
	 * @param tenantId tenant ID
	 * @param username username
	 * @return dummy {@link TenantUser} principal
	 */
	public static Object createDummyPrincipal(String tenantId, String username) {
		// Only tenant ID and username carry data; every other argument is a fixed placeholder, and
		// each call gets its own new empty list.
		return new TenantUser(tenantId, null, username, null, null, null, -1, true, true, true, true, new ArrayList<>());
	}

	/**
	 * Gets the last login exception from Spring Security's storage.
	 * 
	 * @param request HTTP servlet request
	 * @param remove  whether to remove the exception from storage
	 * @return exception, or <code>null</code> if not found or request is
	 *         <code>null</code>
	 */
	public static Exception getException(HttpServletRequest request, boolean remove) {
		if (request == null) {
			return null;
		}

		// getSession(false) means reading an exception never creates a session.
		HttpSession session = request.getSession(false);
		if (session != null) {
			Object obj = session.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
			// A value under this key that is not an Exception is ignored, and the lookup falls
			// through to the request attribute.
			if (obj != null && obj instanceof Exception) {
				if (remove) {
					session.removeAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
				}
				return (Exception) obj;
			}
		}

		// Reached when there is no session or the session holds no exception.
		Object obj = request.getAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
		if (obj != null && obj instanceof Exception) {
			if (remove) {
				request.removeAttribute(WebAttributes.AUTHENTICATION_EXCEPTION);
			}
			return (Exception) obj;
		}

		return null;
	}

	/**
	 * Saves the exception to Spring Security's storage.
	 * 
	 * @param request   HTTP servlet request
	 * @param exception exception
	 */
	public static void saveException(HttpServletRequest request, Exception exception) {
		if (request == null || exception == null) {
			return;
		}
		// Saving never creates a session; without one the exception lasts only for this request.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.setAttribute(WebAttributes.AUTHENTICATION_EXCEPTION, exception);
		} else {
			request.setAttribute(WebAttributes.AUTHENTICATION_EXCEPTION, exception);
		}
	}
}
