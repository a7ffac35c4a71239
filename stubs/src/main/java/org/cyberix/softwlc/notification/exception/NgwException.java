package org.cyberix.softwlc.notification.exception;

import org.cyberix.softwlc.notification.StatusCode;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): a failed
 * request or connection.
 */
public class NgwException extends Exception {

    private final StatusCode code;

    public NgwException(StatusCode code, String message) {
        super(message);
        this.code = code;
    }

    public NgwException(Throwable cause) {
        super(cause);
        this.code = StatusCode.INTERNAL_ERROR;
    }

    public StatusCode getCode() {
        return code;
    }
}
