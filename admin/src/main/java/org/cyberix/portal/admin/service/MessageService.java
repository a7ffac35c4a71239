package org.cyberix.portal.admin.service;

/**
 * Локализованные сообщения конструктора. The admin reads the same messages*.properties files as
 * {@link org.cyberix.portal.web.commons.MessageService}, in the language of the current request.
 */
public final class MessageService {

    private MessageService() {
        throw new UnsupportedOperationException();
    }

    public static String getMessage(String key, Object... params) {
        return org.cyberix.portal.web.commons.MessageService.getMessage(key, params);
    }
}
