package org.cyberix.softwlc.notification.client;

import java.util.function.Consumer;

import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): a request on
 * its way. It is answered once: completed, failed or cancelled; the callback runs on the thread
 * that answers it.
 *
 * @param <T> the request type
 */
public class RequestContext<T extends AbstractRequest<?>> {

    public enum State {
        PROCESSING,
        DONE,
        CANCELLED
    }

    private final int id;
    private final T request;
    private final Consumer<ResponseContext<Object>> callback;
    private final Runnable onError;
    private State state = State.PROCESSING;

    RequestContext(int id, T request, Consumer<ResponseContext<Object>> callback, Runnable onError) {
        this.id = id;
        this.request = request;
        this.callback = callback;
        this.onError = onError;
    }

    public int getId() {
        return id;
    }

    public T getRequest() {
        return request;
    }

    public synchronized State getState() {
        return state;
    }

    /** Ends a request still being processed with the given status; the callback gets the error. */
    public void cancel(StatusCode code) {
        finish(null, new NgwException(code, "Request " + id + " cancelled"), State.CANCELLED);
    }

    public void complete(Object response) {
        finish(response, null, State.DONE);
    }

    public void fail(NgwException error) {
        finish(null, error, State.DONE);
        if (error.getCode() == StatusCode.INTERNAL_ERROR && onError != null) {
            onError.run();
        }
    }

    private void finish(Object response, NgwException error, State newState) {
        synchronized (this) {
            if (state != State.PROCESSING) {
                return;
            }
            state = newState;
        }
        if (callback != null) {
            callback.accept(new ResponseContext<>(response, error));
        }
    }
}
