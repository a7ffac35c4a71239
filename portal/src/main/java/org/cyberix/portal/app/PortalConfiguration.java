/*
 * Builds the shared infrastructure beans: a running Quartz scheduler, the spar, smart and papaya
 * services wrapped in metered decorators under the "default" profile, and an HTTP client stack.
 * The HTTP beans form a chain in which the connection manager feeds the client and the client
 * feeds the RestTemplate, so the pool limit and the timeouts apply to every call made through that
 * template. The pool size and the timeout both come from the SBERBANK_PAYMENT property module in
 * PortalDatabase and are read once, when each bean is created.
 */
package org.cyberix.portal.app;

import io.micrometer.core.instrument.MeterRegistry;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.CommonsConfiguration;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SberbankPaymentProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.metrics.AuthMetrics;
import org.cyberix.portal.metrics.Metrics;
import org.cyberix.portal.objectpool.papaya.DefaultPapayaFactory;
import org.cyberix.portal.objectpool.papaya.PapayaFactory;
import org.cyberix.portal.objectpool.smart.SmartFactory;
import org.cyberix.portal.objectpool.spar.SparFactory;
import org.cyberix.portal.service.MeteredPapayaService;
import org.cyberix.portal.service.MeteredSmartService;
import org.cyberix.portal.service.MeteredSparService;
import org.cyberix.portal.service.PapayaService;
import org.cyberix.portal.service.PapayaServiceImpl;
import org.cyberix.portal.service.SmartService;
import org.cyberix.portal.service.SmartServiceImpl;
import org.cyberix.portal.service.SparService;
import org.cyberix.portal.service.SparServiceImpl;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
@Import(CommonsConfiguration.class)
public class PortalConfiguration {

    /**
     * Configuration is loaded from the quartz.properties resource, and the scheduler is started
     * before it is returned, so any bean that receives it gets one that is already running. A
     * failure to read the configuration throws SchedulerException, which fails context startup.
     */
    @Bean
    public Scheduler quartzTaskScheduler() throws SchedulerException {
        StdSchedulerFactory factory = new StdSchedulerFactory("quartz.properties");
        Scheduler scheduler = factory.getScheduler();
        scheduler.start();
        return scheduler;
    }

    /**
     * Only under the "default" profile. The plain implementation is wrapped in MeteredSparService,
     * so every injection point receives the decorator. PortalMetricsInitializer relies on that
     * type to bind it to the meter registry.
     */
    @Bean
    @Profile("default")
    public SparService getSparService(SparFactory sparFactory) {
        SparServiceImpl sparService = new SparServiceImpl(sparFactory);
        return new MeteredSparService(sparService);
    }

    @Bean
    @Profile("default")
    public SmartService getSmartService(SmartFactory smartFactory) {
        SmartServiceImpl smartService = new SmartServiceImpl(smartFactory);
        return new MeteredSmartService(smartService);
    }

    /**
     * Spring calls initialize on the factory after constructing it, before the factory is passed
     * to getPapayaService.
     */
    @Bean(initMethod = "initialize")
    @Profile("default")
    public PapayaFactory getPapayaFactory(PortalDatabase portalDatabase) {
        return new DefaultPapayaFactory(portalDatabase);
    }

    /**
     * The papaya implementation combines the pooled factory, the cache manager and the
     * authenticator. It is then wrapped with AuthMetrics, so callers only ever see the metered
     * decorator.
     */
    @Bean
    @Profile("default")
    public PapayaService getPapayaService(
            PapayaFactory papayaFactory, CacheManager cacheManager, UserAuthenticator userAuthenticator,
            AuthMetrics authMetrics) {
        PapayaServiceImpl papayaService = new PapayaServiceImpl(papayaFactory, cacheManager, userAuthenticator);
        return new MeteredPapayaService(papayaService, authMetrics);
    }

    @Bean
    public PoolingHttpClientConnectionManager httpClientConnectionManager(PortalDatabase portalDatabase) {
        PropertiesDao properties = portalDatabase.getProperties();
        // Pool sizing is read from the SBERBANK_PAYMENT module even though this pool backs the
        // general restTemplate bean.
        Values values = properties.getProperties(org.cyberix.portal.core.property.Module.SBERBANK_PAYMENT);
        // The stored value is unboxed here. A null fails with NullPointerException and a
        // non-Integer with ClassCastException, both at startup. The per-route limit equals the
        // total, so with 20 one host may take all 20 connections.
        int maxConnectionsTotal = values.getOrDefault(SberbankPaymentProperties.SBERBANK_MAX_CONNECTIONS);
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(maxConnectionsTotal);
        connManager.setDefaultMaxPerRoute(maxConnectionsTotal);
        return connManager;
    }

    /**
     * Receives the pooled connection manager bean, so this client shares its limits. One timeout
     * value is used for three phases: connecting, waiting for a pooled connection, and reading
     * from the socket. Apache HttpClient counts these in milliseconds, so with 5000 a single
     * request may spend up to 5000 ms in each phase, about 15000 ms in the worst case.
     */
    @Bean
    public CloseableHttpClient httpClient(
            PoolingHttpClientConnectionManager connManager,
            PortalDatabase portalDatabase) {
        PropertiesDao properties = portalDatabase.getProperties();
        Values values = properties.getProperties(org.cyberix.portal.core.property.Module.SBERBANK_PAYMENT);
        int connectionTimeout = values.getOrDefault(SberbankPaymentProperties.SBERBANK_CONNECTION_TIMEOUT);
        RequestConfig.Builder configBuilder = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout)
                .setSocketTimeout(connectionTimeout);
        return HttpClientBuilder
                .create()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(configBuilder.build())
                .build();
    }

    /**
     * Requests go through the pooled httpClient bean rather than a default JDK connection, so the
     * pool size and timeouts above govern every call made with this template.
     */
    @Bean
    public RestTemplate restTemplate(CloseableHttpClient httpClient) {
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        return new RestTemplate(requestFactory);
    }

    /**
     * Exposes the registry returned by Metrics as a bean, so components that inject MeterRegistry
     * record into the registry Metrics returns.
     */
    @Bean
    public MeterRegistry defaultMeterRegistry() {
        return Metrics.getMeterRegistry();
    }
}
