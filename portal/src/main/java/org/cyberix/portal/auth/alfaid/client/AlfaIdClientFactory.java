/*
 * Builds, swaps and tears down the AlfaIdClient that the rest of the portal gets from
 * getAlfaIdClient. Each reconfigure reads the ALFA_ID property module, builds a client-certificate
 * SSL context, a pooled Apache HTTP client and a RestTemplate rooted at the environment's API base
 * URI, and wraps them in an AlfaIdHttpClient. If any setting is missing or any step throws, the
 * disabled client stays in place, so callers always get a usable object but may get the disabled
 * one.
 */
package org.cyberix.portal.auth.alfaid.client;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.values.AlfaIdEnvironment;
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
public class AlfaIdClientFactory implements Reconfigurable {
    public static final Logger logger = LogManager.getFormatterLogger(AlfaIdClientFactory.class);

    /**
     * Connection timeout in milliseconds, 60000 ms being 60 seconds, passed with the pool to
     * HttpUtils.getHttpClient.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_MS = 60000;
    /**
     * Connection limit passed to HttpUtils when building the pooled connection manager.
     */
    public static final int DEFAULT_MAX_CONNECTIONS = 100;

    private final PropertiesDao propertiesDao;
    /**
     * Volatile so a swap made during reconfigure is seen by request threads without locking;
     * starts disabled until the first successful initialize.
     */
    private volatile AlfaIdClient alfaIdClient = new DisabledAlfaIdClient();
    // Не зависит от настроек Альфа Банка и задаётся отдельно от них
    private RestTemplateCustomizer restTemplateCustomizer;

    @Autowired
    AlfaIdClientFactory(PortalDatabase portalDatabase) {
        propertiesDao = portalDatabase.getProperties();
    }

    /**
     * Only read inside initialize, so a customizer set here is applied to the next client built,
     * not to the one already in use.
     */
    public void setCustomizer(RestTemplateCustomizer restTemplateCustomizer) {
        this.restTemplateCustomizer = restTemplateCustomizer;
    }

    /**
     * Returns whichever client is current at the moment of the call; callers should not cache it
     * across a reconfigure, since the old one gets destroyed.
     */
    public AlfaIdClient getAlfaIdClient() {
        return alfaIdClient;
    }

    /**
     * The old client is destroyed after a new one, or the disabled client, has replaced it. Also
     * runs once at startup.
     */
    @PostConstruct
    @Override
    public void reconfigure() {
        AlfaIdClient previous = alfaIdClient;
        // Publishes the disabled client first, so calls made while initialize runs never reach the
        // old client that is about to be closed.
        alfaIdClient = new DisabledAlfaIdClient();
        initialize();
        // The old client is closed last, after the field has been repointed, so the field never
        // refers to a destroyed client.
        previous.destroy();
    }

    public void initialize() {
        try {
            Values alfaProperties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ALFA_ID);

            AlfaIdEnvironment environment = alfaProperties.get(AlfaIdProperties.ENVIRONMENT);
            // Each early return leaves the disabled client set by reconfigure in place.
            if (environment == null) {
                logger.error("Environment not found. Client disabled");
                return;
            }

            byte[] container = alfaProperties.get(AlfaIdProperties.CONTAINER_CERTIFICATE);
            if (container == null) {
                logger.error("Certificate not found. Client disabled");
                return;
            }

            String passwordValue = alfaProperties.get(AlfaIdProperties.CONTAINER_PASSWORD);
            if (passwordValue == null) {
                logger.error("Certificate password not found. Client disabled");
                return;
            }

            SSLContext sslContext = HttpUtils.getSSLContext(container, passwordValue);

            PoolingHttpClientConnectionManager connectionManager = HttpUtils
                    .getHttpClientConnectionManager(DEFAULT_MAX_CONNECTIONS, sslContext);

            CloseableHttpClient httpClient = HttpUtils.getHttpClient(connectionManager, DEFAULT_CONNECTION_TIMEOUT_MS);

            HttpComponentsClientHttpRequestFactory requestFactory =
                    new HttpComponentsClientHttpRequestFactory(httpClient);

            RestTemplate alfaRestTemplate = new RestTemplate(requestFactory);
            // Relative paths such as "/oidc/token" in AlfaIdHttpClient are resolved against this
            // base URI.
            alfaRestTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(environment.getApiBaseUri()));

            if (restTemplateCustomizer != null) {
                restTemplateCustomizer.customize(alfaRestTemplate);
            }

            alfaIdClient = new AlfaIdHttpClient(alfaRestTemplate);

            logger.debug(() -> this.getClass().getSimpleName() + " successfully initialized");
        } catch (Exception e) {
            logger.error("Failed to initialize " + this.getClass().getSimpleName() + ". Client disabled");
            // Any failure while building the SSL context, pool or template falls back to the
            // disabled client.
            alfaIdClient = new DisabledAlfaIdClient();
        }
    }

    @PreDestroy
    public void destroy() {
        // Closes the current client's connections and leaves a disabled client, so later calls
        // still get an object that returns empty results.
        if (alfaIdClient != null) {
            alfaIdClient.destroy();
            alfaIdClient = new DisabledAlfaIdClient();
        }
    }
}
