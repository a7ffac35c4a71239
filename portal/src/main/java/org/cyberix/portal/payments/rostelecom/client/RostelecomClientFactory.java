/*
 * Builds and swaps the payment-status client from the stored module properties. At startup and on
 * each reconfigure call, initialize reads the properties, builds an SSL-enabled pooled HTTP client
 * and a RestTemplate rooted at the base URL, and publishes a gateway client. A missing setting or
 * any failure publishes a disabled client instead. Callers should fetch the current client through
 * getRostelecomClient on each use, since the instance is replaced on reconfiguration. The optional
 * customizer must be set before a build for it to take effect.
 */
package org.cyberix.portal.payments.rostelecom.client;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.utils.HttpUtils;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Component
@SuppressWarnings("squid:S1192")
public class RostelecomClientFactory implements Reconfigurable {

    public static final Logger logger = LogManager.getFormatterLogger(RostelecomClientFactory.class);
    private final PropertiesDao propertiesDao;
    /**
     * Volatile, so threads calling getRostelecomClient see a newly published client without
     * locking. Every assignment stores a non-null client, starting with the disabled one, so
     * callers get a usable object even before the first build.
     */
    private volatile RostelecomClient rostelecomClient = new DisabledRostelecomClient();
    /**
     * Applied to each RestTemplate built after it is set; a client that is already built keeps its
     * old settings until the next reconfigure.
     */
    private RestTemplateCustomizer restTemplateCustomizer;

    RostelecomClientFactory(PortalDatabase portalDatabase) {
        this.propertiesDao = portalDatabase.getProperties();
    }

    public void setCustomizer(RestTemplateCustomizer restTemplateCustomizer) {
        this.restTemplateCustomizer = restTemplateCustomizer;
    }

    public RostelecomClient getRostelecomClient() {
        return rostelecomClient;
    }

    /**
     * Runs at startup and on every reconfiguration. The old client's connection pool is closed
     * after the new client has replaced it.
     */
    @PostConstruct
    @Override
    public void reconfigure() {
        // Captured before initialize overwrites the field, so the replaced client can still be
        // shut down afterwards.
        RostelecomClient oldClient = rostelecomClient;
        initialize();
        if (oldClient != null) {
            oldClient.destroy();
        }
    }

    /**
     * Assigns the field on every path and never throws, because any exception leads to the
     * disabled client. Example: a blank source system id gives a disabled client logged at debug
     * level, while a set id with a blank base URL gives a disabled client logged at error level.
     */
    public void initialize() {
        try {
            Values rostelecomPaymentProps = propertiesDao
                    .getProperties(org.cyberix.portal.core.property.Module.ROSTELECOM_PAYMENT);
            String srcSystemId = rostelecomPaymentProps.get(RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID);
            if (StringUtils.isBlank(srcSystemId)) {
                logger.debug("Rostelecom srcSystemId not configured. Client disabled");
                rostelecomClient = new DisabledRostelecomClient();
                return;
            }
            String baseM2MUrl = rostelecomPaymentProps.get(RostelecomPaymentProperties.ROSTELECOM_BASE_M2M_URL);
            if (StringUtils.isBlank(baseM2MUrl)) {
                logger.error(() -> "Failed to initialize " + getClass().getSimpleName()
                        + " Base m2m URL is null or empty. Client disabled");
                rostelecomClient = new DisabledRostelecomClient();
                return;
            }
            // The certificate container bytes and their password form the SSL context that the
            // connection pool uses for TLS connections.
            byte[] container = rostelecomPaymentProps.get(RostelecomPaymentProperties.ROSTELECOM_CONTAINER_CERTIFICATE);
            String passwordValue = rostelecomPaymentProps.get(RostelecomPaymentProperties.ROSTELECOM_CONTAINER_PASSWORD);
            SSLContext sslContext = HttpUtils.getSSLContext(container, passwordValue);
            // Pool size and connect timeout come from getOrDefault, so absent values fall back to
            // the property defaults.
            int maxConnectionsTotal = rostelecomPaymentProps.getOrDefault(RostelecomPaymentProperties.ROSTELECOM_MAX_M2M_CONNECTION);
            PoolingHttpClientConnectionManager connectionManager = HttpUtils.getHttpClientConnectionManager(maxConnectionsTotal, sslContext);
            int connectionTimeout = rostelecomPaymentProps.getOrDefault(RostelecomPaymentProperties.ROSTELECOM_CONNECTION_TIMEOUT);
            CloseableHttpClient httpClient = HttpUtils.getHttpClient(connectionManager, connectionTimeout);
            HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
            RestTemplate restTemplate = new RestTemplate(requestFactory);
            // Relative URIs such as "/getPaymentStatus" are resolved against this base URL.
            restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseM2MUrl));
            if (restTemplateCustomizer != null) {
                restTemplateCustomizer.customize(restTemplate);
            }
            // Published only after the RestTemplate is fully built and customized, so readers
            // never see a half-configured client.
            rostelecomClient = new RostelecomGatewayClient(restTemplate, srcSystemId);
            logger.debug(() -> this.getClass().getSimpleName() + " successfully initialized");
        } catch (Exception e) {
            // Catches failures from property reads, SSL setup and pool building alike, and leaves
            // the disabled client in place.
            logger.error("Failed to initialize " + getClass().getSimpleName() + ". Client disabled");
            rostelecomClient = new DisabledRostelecomClient();
        }
    }

    @PreDestroy
    public void destroy() {
        // On shutdown this releases the pool of whichever client is current; for the disabled
        // client it does nothing.
        if (rostelecomClient != null) {
            rostelecomClient.destroy();
        }
    }
}
