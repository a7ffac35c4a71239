package org.cyberix.portal.exception;

/**
 * Extends RuntimeException directly, so handlers that catch CyberixRuntimeException do not catch
 * this one.
 */
public class NoStoredSessionException extends RuntimeException {

    public NoStoredSessionException() {
        super();
    }

    public NoStoredSessionException(String message) {
        super(message);
    }
}
