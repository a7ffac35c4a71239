/*
 * Builds and holds the current Sber ID client from the SBER_ID property module, and falls back to
 * the disabled client whenever settings are incomplete or building fails. reconfigure runs after
 * construction and on each later call; it replaces the client and then destroys the previous one
 * so its connection pool is closed. The live client uses an SSL context built from the stored
 * certificate container and password, a pooled HTTP client, and a RestTemplate rooted at the
 * environment's API base URI.
 */
package org.cyberix.portal.auth.sberid.client;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.values.SberIdEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.utils.HttpUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Component
public class SberIdClientFactory implements Reconfigurable {
    public static final Logger logger = LogManager.getFormatterLogger(SberIdClientFactory.class);
    /**
     * Fixed limits passed to HttpUtils as the client timeout and pool size; neither is read from
     * the properties.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 60_000;
    public static final int DEFAULT_MAX_CONNECTIONS = 100;

    private final PropertiesDao propertiesDao;

    /**
     * volatile so that readers of getSberIdClient see a client swapped in by reconfigure without
     * locking; it starts as the disabled client so it can be used before initialization.
     */
    private volatile SberIdClient sberIdClient = new DisabledSberIdClient();
    /**
     * Read only inside initialize, so a customizer set after startup takes effect at the next
     * reconfigure.
     */
    private RestTemplateCustomizer restTemplateCustomizer;

    @Autowired
    SberIdClientFactory(PortalDatabase portalDatabase) {
        this.propertiesDao = portalDatabase.getProperties();
    }

    public void setCustomizer(RestTemplateCustomizer restTemplateCustomizer) {
        this.restTemplateCustomizer = restTemplateCustomizer;
    }

    public SberIdClient getSberIdClient() {
        return sberIdClient;
    }

    /**
     * synchronized so that two reconfigurations cannot interleave their build and destroy steps.
     */
    @PostConstruct
    @Override
    public synchronized void reconfigure() {
        // initialize builds a new client or keeps the disabled fallback. The old client is
        // destroyed afterwards to close its connection pool.
        SberIdClient previous = sberIdClient;
        initialize();
        if (previous != null) {
            previous.destroy();
        }
    }

    public void initialize() {
        // The previous client may already be destroyed; stay disabled unless initialization succeeds
        sberIdClient = new DisabledSberIdClient();
        try {
            Values sberIdProperties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.SBER_ID);
            SberIdEnvironment environment = sberIdProperties.get(SberIdProperties.ENVIRONMENT);
            // Each missing setting returns early, leaving the disabled client set at the top of
            // this method.
            if (environment == null) {
                logger.error("Environment not found. Client disabled");
                return;
            }

            byte[] container = sberIdProperties.get(SberIdProperties.CONTAINER_CERTIFICATE);
            if (container == null) {
                logger.error("Certificate not found. Client disabled");
                return;
            }

            String passwordValue = sberIdProperties.get(SberIdProperties.CONTAINER_PASSWORD);
            if (passwordValue == null) {
                logger.error("Certificate password not found. Client disabled");
                return;
            }

            // Any exception from here on lands in the catch below, which leaves the client
            // disabled.
            SSLContext sslContext = HttpUtils.getSSLContext(container, passwordValue);
            PoolingHttpClientConnectionManager connectionManager =
                    HttpUtils.getHttpClientConnectionManager(DEFAULT_MAX_CONNECTIONS, sslContext);

            CloseableHttpClient httpClient = HttpUtils.getHttpClient(connectionManager, DEFAULT_CONNECTION_TIMEOUT_MS);
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

            RestTemplate sberRestTemplate = new RestTemplate(requestFactory);
            // Relative paths used by SberIdHttpClient, such as its token and user-info paths, are
            // resolved against this base URI.
            sberRestTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(environment.getApiBaseUri()));


            if (restTemplateCustomizer != null) {
                restTemplateCustomizer.customize(sberRestTemplate);
            }

            // Published only after the template is fully built and customized.
            sberIdClient = new SberIdHttpClient(sberRestTemplate);
            logger.debug(() -> this.getClass().getSimpleName() + " successfully initialized");
        } catch (Exception e) {
            logger.error("Failed to initialize " + this.getClass().getSimpleName() + ". Client disabled", e);
            sberIdClient = new DisabledSberIdClient();
        }
    }

    @PreDestroy
    public void destroy() {
        // Destroys only the current client; earlier ones were already destroyed by reconfigure.
        if (sberIdClient != null) {
            sberIdClient.destroy();
        }
    }
}
