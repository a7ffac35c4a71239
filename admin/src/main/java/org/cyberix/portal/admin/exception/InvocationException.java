package org.cyberix.portal.admin.exception;

/**
 * A call to the running portal program could not be made.
 */
public class InvocationException extends RuntimeException {

    public InvocationException(Throwable cause) {
        super(cause);
    }
}
