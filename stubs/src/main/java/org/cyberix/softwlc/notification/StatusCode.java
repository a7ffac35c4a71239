package org.cyberix.softwlc.notification;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the status of
 * a failed request.
 */
public enum StatusCode {
    NOT_FOUND(404),
    REQUEST_TIMEOUT(408),
    INTERNAL_ERROR(500);

    private final int code;

    StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
