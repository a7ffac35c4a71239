package org.cyberix.softwlc.notification.client;

import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the outcome of
 * a request, handed to its callback: the response, or the error.
 *
 * @param <R> the response type
 */
public class ResponseContext<R> {

    private final R response;
    private final NgwException error;

    ResponseContext(R response, NgwException error) {
        this.response = response;
        this.error = error;
    }

    public boolean isOk() {
        return error == null;
    }

    public R getResponse() {
        return response;
    }

    public NgwException getError() {
        return error;
    }
}
