/*
 * Sends administrative commands, such as module reconfiguration and cache invalidation, to the
 * main portal as HTTP POST calls over one shared asynchronous client. execute reads the portal
 * host and port from the CONSTRUCTOR properties and builds the URI and form body from the
 * ServiceRequest. It then writes a fresh token into those properties and submits the request; the
 * response handler's final action clears that token. A single-permit semaphore, released by that
 * final action or by a failed submit, keeps calls one at a time. startHttpClient must start the
 * client before any call, and destroy closes it.
 */
package org.cyberix.portal.admin.service;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.nio.reactor.IOReactorException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.components.rpc.InvalidateCacheRequest;
import org.cyberix.portal.admin.components.rpc.ReconfigureModuleRequest;
import org.cyberix.portal.admin.components.rpc.ServiceRequest;
import org.cyberix.portal.admin.exception.InvocationException;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.object.WebProtocol;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Сервис для удаленного вызова сервисов основного портала
 */
@Service ("portalService")
public class PortalService {
    private static final Logger logger = LogManager.getFormatterLogger(PortalService.class);

    // Таймаут на запрос без ответа
    private static final Integer TIMEOUT = 20_000;

    // Количество возможных соединений
    private static final Integer MAX_CONNECTIONS_TOTAL = 100;

    // Клиент
    private final CloseableHttpAsyncClient httpAsyncClient;

    private final PropertiesDao propertiesDao;

    // One permit, held from the token write until the response handler's final action or a failed
    // submit. Because execute is synchronized, the next caller blocks at acquire while still
    // holding the monitor, and any further callers queue on the monitor.
    private final Semaphore requestLock = new Semaphore(1, true);

    @Autowired
    public PortalService(PortalDatabase database) throws IOReactorException {
        this.propertiesDao = database.getProperties();
        // One I/O dispatcher thread serves all connections, and response callbacks, including the
        // final action that releases the permit, run on the client's threads instead of the
        // caller's.
        IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setIoThreadCount(1)
                .build();
        ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor(ioReactorConfig);
        PoolingNHttpClientConnectionManager connManager = new PoolingNHttpClientConnectionManager(ioReactor);
        connManager.setMaxTotal(MAX_CONNECTIONS_TOTAL);
        // Calls go to the one configured portal host and port, so making the per-route cap equal
        // to the total lets that route use all 100 pooled connections.
        connManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_TOTAL);

        // All three limits are 20 000 ms: setting up a connection, leasing one from the pool, and
        // waiting for data on an open socket.
        RequestConfig configBuilder = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT)
                .setConnectionRequestTimeout(TIMEOUT)
                .setSocketTimeout(TIMEOUT)
                .build();

        httpAsyncClient = HttpAsyncClientBuilder.create()
                .setDefaultRequestConfig(configBuilder)
                .setConnectionManager(connManager)
                .build();
    }

    // Both public commands go through execute, so they share its one-at-a-time locking and token
    // handling.
    public void reconfigureModule(Module module) throws InvocationException {
        execute(new ReconfigureModuleRequest(module));
    }

    public void invalidateCache() throws InvocationException {
        invalidateCache(null);
    }

    public void invalidateCache(PortalCache cache) {
        execute(new InvalidateCacheRequest(cache));
    }

    /**
     * Метод для вызова удаленного сервиса
     *
     * @param serviceRequest обертка для выполнения
     */
    public synchronized void execute(ServiceRequest serviceRequest) throws InvocationException {
        // Every failure in this method leaves as InvocationException, including a missing host or
        // port, an interrupted wait for the permit and a URI error.
        try {
            // The whole CONSTRUCTOR property set is read for the portal's address.
            Values immutable = propertiesDao.getProperties(Module.CONSTRUCTOR);
            String portalHost = immutable.get(EpcProperties.PORTAL_HOST);
            Integer portalPort = immutable.get(EpcProperties.PORTAL_PORT);

            Objects.requireNonNull(portalHost, "Portal host is undefined");
            Objects.requireNonNull(portalPort, "Portal port is undefined");

            // The same random UUID is stored as SERVICE_TOKEN and sent as the first form field of
            // the request body.
            String token = UUID.randomUUID().toString(); // Генерируем токен выполнения

            // The request is built before the permit is taken, so a bad path or URI fails without
            // touching the lock or the stored token.
            HttpUriRequest request = buildRequest(portalHost, portalPort, serviceRequest, token);

            requestLock.acquire();
            try {
                // Read after the permit is taken, so settings saved while waiting are kept; the copy is
                // written back in full with the token added.
                Values.Mutable mutable = propertiesDao.getProperties(Module.CONSTRUCTOR).toMutable();
                mutable.set(EpcProperties.SERVICE_TOKEN, token);
                propertiesDao.setProperties(mutable, null);

                logger.debug("Remote call on " + request.getURI());
                PortalServiceResponseHandler callback = new PortalServiceResponseHandler();
                // Clears the stored token on the current properties and frees the permit for the next call.
                callback.setFinalAction((obj) -> {
                    try {
                        Values.Mutable current = propertiesDao.getProperties(Module.CONSTRUCTOR).toMutable();
                        current.set(EpcProperties.SERVICE_TOKEN, null);
                        propertiesDao.setProperties(current, null);
                    } finally {
                        requestLock.release();
                    }
                });

                // Returns at once: the response is handled asynchronously, and the permit stays
                // taken until the callback's final action releases it.
                httpAsyncClient.execute(request, callback);
            } catch (Exception e) {
                // If storing the token or submitting the request throws, the permit is released
                // here so later calls are not blocked, and the error is rethrown for wrapping
                // below.
                requestLock.release();
                throw e;
            }
        } catch (Exception e) {
            throw new InvocationException(e);
        }
    }

    /**
     * Построение HTTP-request для удаленного вызова
     */
    private HttpUriRequest buildRequest(String host, int port, ServiceRequest serviceRequest, String token)
            throws URISyntaxException {
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme(WebProtocol.HTTP.getProtocolName());
        uriBuilder.setHost(host);
        uriBuilder.setPort(port);
        uriBuilder.setPath(serviceRequest.getPath());
        List<NameValuePair> queryParameters = serviceRequest.getQueryParameters();
        if (queryParameters != null) {
            uriBuilder.setParameters(queryParameters);
        }

        // Always a POST, whatever the request type; only the path, the query and the form fields
        // vary.
        HttpPost post = new HttpPost(uriBuilder.build());
        post.setEntity(buildBody(serviceRequest, token));
        return post;
    }

    /**
     * Построение body для HTTP-request
     */
    private HttpEntity buildBody(ServiceRequest serviceRequest, String token) {
        // The token comes first, then the request's own parameters if there are any; the list is
        // form-encoded in UTF-8.
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("token", token));

        List<NameValuePair> requestParams = serviceRequest.getRequestParameters();
        if (requestParams != null) {
            parameters.addAll(requestParams);
        }

        return new UrlEncodedFormEntity(parameters, StandardCharsets.UTF_8);
    }

    // Runs after construction; the client has to be started before execute submits requests.
    @PostConstruct
    private void startHttpClient() {
        httpAsyncClient.start();
    }

    // Closing the client shuts down its I/O reactor and its pooled connections.
    @PreDestroy
    public void destroy() throws IOException {
        httpAsyncClient.close();
    }

}
