package org.cyberix.portal.exception;

/**
 * Базовое класс служебных исключений, без проверки на этапе компиляции.
 * Для локализации сообщения об ошибке необходимо переопределить метод {@link #getLocalizedMessage()}
 */
public abstract class CyberixRuntimeException extends RuntimeException {

    /**
     * The constructors are package-private, so only exception classes in this package can extend
     * this base.
     */
    CyberixRuntimeException() {
        super();
    }

    CyberixRuntimeException(String message) {
        super(message);
    }

    CyberixRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

}
