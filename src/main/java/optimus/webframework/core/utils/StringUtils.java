/*
 * Small string helpers: a null-safe comparison, and a throwable's stack trace as text.
 */
package optimus.webframework.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

	/**
	 * Null-safe: two nulls are equal.
	 */
	public static boolean equals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		// printStackTrace also writes the causes, so the text holds the whole chain.
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

}
