/*
 * Message source fixed to the i18n/security/messages bundle, with a static accessor usable without
 * bean wiring.
 */
package optimus.webframework.security.core.i18n;

import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.context.support.ResourceBundleMessageSource;

public class SecurityMessageSource extends ResourceBundleMessageSource {
	
	public SecurityMessageSource() {
		setBasename("i18n/security/messages");
	}
	
	public static MessageSourceAccessor getAccessor() {
    	// Each call builds a new source.
    	return new MessageSourceAccessor(new SecurityMessageSource());
    }
	
}
