/*
 * Logs the outcome of an asynchronous HTTP call and then runs an optional follow-up action,
 * whether the call completed, failed or was cancelled.
 */
package org.cyberix.portal.admin.service;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PortalServiceResponseHandler implements FutureCallback<HttpResponse> {

    private static final Logger logger = LogManager.getFormatterLogger(PortalServiceResponseHandler.class);

    /**
     * Runs once per callback with a null argument; while it is null, callbacks only log.
     */
    private Consumer<Object> finalAction;

    @Override
    public void completed(HttpResponse httpResponse) {
        logger.info("Remote call completed");
        int code = httpResponse.getStatusLine().getStatusCode();
        HttpEntity entity = httpResponse.getEntity();
        // Integer division keeps only the status class: 404 / 100 = 4 is logged as an error, while
        // 204 / 100 = 2 is not; processing continues either way.
        if (code / 100 != 2) {
            logger.error("Service responded with HTTP status code " + code);
        }
        try {
            // The body is drained even on error statuses, so the response stream is not left open.
            EntityUtils.consume(entity);
        } catch (IOException e) {
            logger.error("Failed to consume http response entity");
        }
        // Reached even when draining threw.
        execFinalAction();
    }

    @Override
    public void failed(Exception e) {
        logger.error("Remote call failed: " + e.getLocalizedMessage());
        execFinalAction();
    }

    @Override
    public void cancelled() {
        logger.info("Remote call canceled");
        execFinalAction();
    }

    /**
     * Only callbacks that fire after this call see the new action.
     */
    void setFinalAction(final Consumer<Object> finalAction) {
        this.finalAction = finalAction;
    }

    private void execFinalAction() {
        if (finalAction != null) {
            finalAction.accept(null);
        }
    }
}
