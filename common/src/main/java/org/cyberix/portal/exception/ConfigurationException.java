package org.cyberix.portal.exception;

/**
 * Ошибка настройки модуля или портала, обнаруженная при обработке запроса.
 */
public class ConfigurationException extends RuntimeException {

    public ConfigurationException() {
        super();
    }

    public ConfigurationException(String message) {
        super(message);
    }
}
