package org.cyberix.portal.web.commons;

import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Локализованные сообщения из файлов messages*.properties (UTF-8) на языке текущего запроса.
 * Parameters are placed with MessageFormat ("{0}"). A key missing from the files is returned as
 * the message.
 */
public final class MessageService {

    private static final ResourceBundleMessageSource MESSAGES = new ResourceBundleMessageSource();

    static {
        MESSAGES.setBasename("messages");
        // The admin renders the portal's pages in its preview (/ep-demo) and ships their texts as
        // portal/messages, after its own.
        if (MessageService.class.getClassLoader().getResource("portal/messages.properties") != null) {
            MESSAGES.addBasenames("portal/messages");
        }
        MESSAGES.setDefaultEncoding("UTF-8");
        MESSAGES.setFallbackToSystemLocale(false);
        MESSAGES.setUseCodeAsDefaultMessage(true);
    }

    private MessageService() {
        throw new UnsupportedOperationException();
    }

    public static String getMessage(String key, Object... params) {
        return MESSAGES.getMessage(key, params, LocaleContextHolder.getLocale());
    }
}
