/*
 * Wraps the MessageSource so callers can resolve a code in the current request's locale without
 * passing the locale themselves.
 */
package optimus.webframework.core.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

/**
 * Resolves the application's messages in the current locale.
 */
@Service
public class MessageSourceService {

	@Autowired
	private MessageSource messageSource;

	public String getMessage(String code, String defaultMessage) {
		// No arguments are filled in, and a missing code yields defaultMessage instead of an
		// exception.
		return messageSource.getMessage(code, null, defaultMessage, LocaleContextHolder.getLocale());
	}

	public MessageSource getMessageSource() {
		return messageSource;
	}

}
