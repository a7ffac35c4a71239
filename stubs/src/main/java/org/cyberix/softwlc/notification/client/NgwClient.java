package org.cyberix.softwlc.notification.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.softwlc.notification.StatusCode;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): a session with
 * the gateway. The real client keeps a socket to the gateway at host:port; this one hands its
 * requests to the stand-in {@link Gateway} of the program. A request sent while no session is open
 * opens one first.
 */
public class NgwClient {

    private static final Logger logger = LogManager.getFormatterLogger(NgwClient.class);

    private final String host;
    private final int port;
    private final String clientName;
    private final AtomicInteger requestIds = new AtomicInteger();
    private Runnable openSessionHandler;
    private Runnable closeSessionHandler;
    private Runnable errorHandler;
    private int syncRequestTimeout = 30;
    private volatile Gateway gateway;

    public NgwClient(String host, int port, String clientName) {
        this.host = host;
        this.port = port;
        this.clientName = clientName;
    }

    /** Runs once a session is open, before any request waiting for it. */
    public void setOpenSessionHandler(Runnable openSessionHandler) {
        this.openSessionHandler = openSessionHandler;
    }

    public void setCloseSessionHandler(Runnable closeSessionHandler) {
        this.closeSessionHandler = closeSessionHandler;
    }

    /** Runs when the gateway fails a request on its side. */
    public void setErrorHandler(Runnable errorHandler) {
        this.errorHandler = errorHandler;
    }

    /** How long, in seconds, {@link #sendSyncRequest} waits for its answer. */
    public void setSyncRequestTimeout(int syncRequestTimeout) {
        this.syncRequestTimeout = syncRequestTimeout;
    }

    public void connectToServer() throws NgwException {
        synchronized (this) {
            if (gateway != null) {
                return;
            }
            try {
                // As with the real client's connection, a gateway host that does not resolve fails.
                InetAddress.getByName(host);
                gateway = Gateway.get();
            } catch (UnknownHostException | RuntimeException e) {
                throw new NgwException(e);
            }
        }
        logger.info("%s: session opened with the notification gateway stand-in (%s:%d)", clientName, host, port);
        if (openSessionHandler != null) {
            openSessionHandler.run();
        }
    }

    public void disconnect() throws NgwException {
        synchronized (this) {
            if (gateway == null) {
                return;
            }
            gateway = null;
        }
        logger.info("%s: session with the notification gateway stand-in closed", clientName);
        if (closeSessionHandler != null) {
            closeSessionHandler.run();
        }
    }

    public void close() throws NgwException {
        disconnect();
    }

    /** Sends the request; the callback (which may be null) gets its outcome. */
    @SuppressWarnings("unchecked")
    public <R, T extends AbstractRequest<R>> RequestContext<T> sendRequest(T request, Consumer<ResponseContext<R>> callback)
            throws NgwException {
        connectToServer();
        Gateway current = gateway;
        if (current == null) {
            throw new NgwException(StatusCode.INTERNAL_ERROR, "No session with the notification gateway");
        }
        RequestContext<T> context = new RequestContext<>(requestIds.incrementAndGet(), request,
                callback == null ? null : response -> callback.accept((ResponseContext<R>) (ResponseContext<?>) response),
                errorHandler);
        request.submit(current, context);
        return context;
    }

    /** Sends the request and waits for its response. */
    public <R> R sendSyncRequest(AbstractRequest<R> request) throws NgwException {
        CompletableFuture<R> answer = new CompletableFuture<>();
        RequestContext<AbstractRequest<R>> context = sendRequest(request, response -> {
            if (response.isOk()) {
                answer.complete(response.getResponse());
            } else {
                answer.completeExceptionally(response.getError());
            }
        });
        try {
            return answer.get(syncRequestTimeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            context.cancel(StatusCode.REQUEST_TIMEOUT);
            throw new NgwException(StatusCode.REQUEST_TIMEOUT, "No answer in " + syncRequestTimeout + " s");
        } catch (ExecutionException e) {
            throw (NgwException) e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NgwException(e);
        }
    }
}
