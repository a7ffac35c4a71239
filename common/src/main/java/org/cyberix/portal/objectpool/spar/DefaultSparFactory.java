/*
 * Builds and holds the current SPAR client from the SPAR module properties stored in the portal
 * database. initialize reads the ENABLED flag. When it is true, initialize builds a pooled Apache
 * HttpClient and wraps it in a RestTemplate with base URL, error handler, optional basic auth and
 * a JSON Accept header, then applies the customizer if one was set. When it is false, a no-op
 * client is installed instead. getSparClient returns null until initialize has run once, and
 * reconfigure re-runs initialize before destroying the client it replaced.
 */
package org.cyberix.portal.objectpool.spar;

import com.google.common.base.Strings;

import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SparProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.objectpool.spar.client.SparAccountStatusResponse;
import org.cyberix.portal.objectpool.spar.client.SparClient;
import org.cyberix.portal.objectpool.spar.client.SparClientImpl;
import org.cyberix.portal.objectpool.spar.error.handler.RestTemplateErrorHandler;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInitializer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class DefaultSparFactory implements SparFactory {

    private static final Logger logger = LogManager.getFormatterLogger(DefaultSparFactory.class);

    private final PropertiesDao propertiesDao;
    /**
     * One shared instance is reused across reconfigures, and its destroy does nothing, so
     * reconfigure can safely pass it to destroy.
     */
    private final SparClient disabledClient = new DisabledHttpClient();

    /**
     * Volatile so threads calling getSparClient see the client that initialize most recently
     * published.
     */
    private volatile SparClient sparClient;
    private boolean enabled;
    /**
     * Read only inside initialize when the integration is enabled, so it must be set before
     * initialize or reconfigure to take effect.
     */
    private RestTemplateCustomizer restTemplateCustomizer;

    public DefaultSparFactory(final PortalDatabase portalDatabase) {
        this.propertiesDao = portalDatabase.getProperties();
    }

    @Override
    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public SparClient getSparClient() {
        return sparClient;
    }

    @Override
    public void setCustomizer(RestTemplateCustomizer restTemplateCustomizer) {
        this.restTemplateCustomizer = restTemplateCustomizer;
    }

    @Override
    public HttpClient getHttpClient() {
        // Properties are re-read on every call, and each call creates a new connection pool; the
        // returned client is not cached here.
        final Values values = propertiesDao.getProperties(Module.SPAR);
        final Integer maxTotalConnections = values.getOrDefault(SparProperties.MAX_TOTAL_CONNECTIONS);
        final Integer connectionTimeoutSeconds = values.getOrDefault(SparProperties.CONNECTION_TIMEOUT);
        // The property is stored in seconds: 5 becomes 5000 ms, and values above 2147483 seconds
        // overflow int.
        final Integer connectionTimeoutMillis = connectionTimeoutSeconds * 1000;
        return getHttpClient(connectionTimeoutMillis, maxTotalConnections);
    }

    @Override
    public void reconfigure() {
        // The previous client is destroyed after the new one has replaced it, so callers never get
        // a destroyed client. getSparClient is null only before the first initialize.
        final SparClient previous = this.sparClient;
        initialize();
        if (previous != null) {
            previous.destroy();
        }
    }


    /**
     * Each enabled run creates a fresh HttpClient and pool, so the previous client must be
     * destroyed by the caller, as reconfigure does.
     */
    public void initialize() {
        logger.debug("Initializing Spar client factory");
        final Values values = propertiesDao.getProperties(Module.SPAR);
        this.enabled = values.getOrDefault(SparProperties.ENABLED);
        if (enabled) {
            String apiEndpoint = values.getOrDefault(SparProperties.API_URL);
            HttpClient httpClient = getHttpClient();
            String username = values.getOrDefault(SparProperties.USERNAME);
            String password = values.getOrDefault(SparProperties.PASSWORD);
            RestTemplate restTemplate = getRestTemplate(apiEndpoint, httpClient, username, password);
            if (restTemplateCustomizer != null) {
                logger.info("Customize spar rest template!");
                restTemplateCustomizer.customize(restTemplate);
            }
            // The field is assigned only after the template is fully configured, so readers never
            // see a half-built client.
            this.sparClient = new SparClientImpl(restTemplate);
        } else {
            this.sparClient = this.disabledClient;
        }
    }

    /**
     * Max total and max per route are equal, so a single host may use the whole pool. The one
     * timeout, in milliseconds, covers connecting, leasing a pooled connection and waiting for
     * socket data, and disabling retries means a failed request is not resent.
     */
    private CloseableHttpClient getHttpClient(final Integer connectionTimeout, final Integer maxTotalConnections) {
        final PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        connectionManager.setMaxTotal(maxTotalConnections);
        connectionManager.setDefaultMaxPerRoute(maxTotalConnections);

        final RequestConfig.Builder builder = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout)
                .setSocketTimeout(connectionTimeout);
        return HttpClientBuilder.create()
                .setConnectionManager(connectionManager)
                .setDefaultRequestConfig(builder.build())
                .disableAutomaticRetries()
                .build();
    }

    public RestTemplate getRestTemplate(final String baseUrl, HttpClient httpClient, final String username, final String password) {
        HttpComponentsClientHttpRequestFactory factory = new HttpComponentsClientHttpRequestFactory(httpClient);
        RestTemplate restTemplate = new RestTemplate(factory);
        // Relative request paths such as "/check/" are expanded against this base URL.
        DefaultUriBuilderFactory uriTemplateHandler = new DefaultUriBuilderFactory(baseUrl);
        restTemplate.setUriTemplateHandler(uriTemplateHandler);
        restTemplate.setErrorHandler(new RestTemplateErrorHandler());

        // Runs on every outgoing request. Basic auth is added only when both username and password
        // are non-null and non-empty, while the JSON Accept header is always set.
        ClientHttpRequestInitializer clientHttpRequestInitializer = request -> {
            HttpHeaders headers = request.getHeaders();
            if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
                headers.setBasicAuth(username, password);
            }
            headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        };
        restTemplate.setClientHttpRequestInitializers(Collections.singletonList(clientHttpRequestInitializer));
        return restTemplate;
    }

    /**
     * Used when SPAR is disabled: every phone gets a 204 No Content response with no body, and no
     * network call is made.
     */
    static class DisabledHttpClient implements SparClient {

        @Override
        public ResponseEntity<SparAccountStatusResponse> checkUserAccountExists(String phone) {
            return ResponseEntity.noContent().build();
        }

        @Override
        public void destroy() {
        }
    }


}
