package org.cyberix.portal.exception;

/**
 * Исключение возникает при превышении лимита сессий.
 * Данное исключение - это расширение служебного
 * исключения {@link CyberixRuntimeException}
 */
public class SessionLimitExceedException extends CyberixRuntimeException {

    /**
     * Public constructors mirror the base ones, which are package-private, so code in other
     * packages can create this exception.
     */
    public SessionLimitExceedException() {
        super();
    }

    public SessionLimitExceedException(String message) {
        super(message);
    }

    public SessionLimitExceedException(String message, Throwable cause) {
        super(message, cause);
    }
}
