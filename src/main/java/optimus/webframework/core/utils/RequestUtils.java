package optimus.webframework.core.utils;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

	/**
	 * True when the request was sent by script, as the X-Requested-With header tells.
	 */
	public static boolean isAjaxRequest(HttpServletRequest request) {
		return "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}

}
