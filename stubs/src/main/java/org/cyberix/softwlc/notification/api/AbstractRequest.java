package org.cyberix.softwlc.notification.api;

import org.cyberix.softwlc.notification.client.Gateway;
import org.cyberix.softwlc.notification.client.RequestContext;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): a request to
 * the gateway, answered by a response of type R.
 *
 * @param <R> the response type
 */
public abstract class AbstractRequest<R> {

    /** Carries the request out on the stand-in gateway and returns its response. */
    protected abstract R execute(Gateway gateway) throws NgwException;

    /** Hands the request to the gateway; most answer at once, some when an event arrives. */
    public void submit(Gateway gateway, RequestContext<?> context) {
        try {
            context.complete(execute(gateway));
        } catch (NgwException e) {
            context.fail(e);
        }
    }
}
