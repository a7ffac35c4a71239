package org.cyberix.portal.exception;

import org.cyberix.portal.web.commons.MessageService;

/**
 * Базовый класс для служебных исключения с возможной локализацией сообщения.
 * Для локализации сообщения об ошибке необходимо передать ключ и параметры
 * локализации в конструктор исключения.
 */
public abstract class LocalizedRuntimeException extends CyberixRuntimeException {

    private final String i18nKey;

    /**
     * Stored as given and passed to MessageService together with the key on every call.
     */
    private final Object[] i18nParams;

    LocalizedRuntimeException(
            String message,
            String i18nKey,
            Object[] i18nParams) {
        super(message);
        this.i18nKey = i18nKey;
        this.i18nParams = i18nParams;
    }

    LocalizedRuntimeException(
            String message,
            Throwable cause,
            String i18nKey,
            Object[] i18nParams) {
        super(message, cause);
        this.i18nKey = i18nKey;
        this.i18nParams = i18nParams;
    }

    @Override
    public String getLocalizedMessage() {
        // Without a key, this falls back to the plain message, so a subclass may pass a null key
        // to skip translation.
        return i18nKey != null
                ? MessageService.getMessage(i18nKey, i18nParams)
                : getMessage();
    }
}
