/*
 * Active under the "default" profile only; once its dependencies are injected, it attaches metrics
 * to them. It registers the caches and every Hikari connection pool, and binds the service
 * decorators to the meter registry when the injected service is a metered one. For each HTTP
 * client factory it first sets a named RestTemplate customizer and then calls reconfigure.
 * Dependencies arrive through the Lombok-generated constructor over the final fields.
 */
package org.cyberix.portal.app;

import com.zaxxer.hikari.HikariDataSource;

import java.util.List;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;

import org.cyberix.portal.auth.alfaid.client.AlfaIdClientFactory;
import org.cyberix.portal.auth.sberid.client.SberIdClientFactory;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.metrics.Metrics;
import org.cyberix.portal.metrics.http.MetricsRestTemplateCustomizer;
import org.cyberix.portal.objectpool.smart.SmartFactory;
import org.cyberix.portal.objectpool.spar.SparFactory;
import org.cyberix.portal.payments.rostelecom.client.RostelecomClientFactory;
import org.cyberix.portal.service.MeteredPapayaService;
import org.cyberix.portal.service.MeteredSmartService;
import org.cyberix.portal.service.MeteredSparService;
import org.cyberix.portal.service.PapayaService;
import org.cyberix.portal.service.SmartService;
import org.cyberix.portal.service.SparService;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("default")
@RequiredArgsConstructor
public class PortalMetricsInitializer {

    private final CacheManager cacheManager;

    /**
     * Spring injects every DataSource bean here. Only the Hikari ones receive pool metrics, and
     * the rest are skipped.
     */
    private final List<DataSource> dataSources;

    private final SparFactory sparFactory;
    private final SparService sparService;

    private final SmartFactory smartFactory;
    private final SmartService smartService;

    private final PapayaService papayaService;

    private final RostelecomClientFactory rostelecomClientFactory;

    private final AlfaIdClientFactory alfaIdClientFactory;

    private final SberIdClientFactory sberIdClientFactory;

    /**
     * Runs once after construction. If any step throws, the remaining steps are not run and bean
     * creation fails.
     */
    @PostConstruct
    public void init() {
        addCacheMetrics();
        addHikariMetrics();
        addSparRestTemplateMetrics();
        addSmartRestTemplateMetrics();
        addSparServiceMetrics();
        addSmartServiceMetrics();
        addPapayaServiceMetrics();
        addRostelecomRestTemplateMetrics();
        addAlfaIdRestTemplateMetrics();
        addSberIdRestTemplateMetrics();
    }

    /**
     * Binding only happens when the injected bean is the metered decorator. Any other
     * implementation is left without service metrics and raises no error.
     */
    private void addSmartServiceMetrics() {
        if (smartService instanceof MeteredSmartService meteredSmartService) {
            Metrics.bindToMeterRegistry(meteredSmartService);
        }
    }

    /**
     * The customizer is set before reconfigure is called, the same two-step order used for every
     * client factory in this class. The name "smart" is what Metrics uses to build this client's
     * customizer.
     */
    private void addSmartRestTemplateMetrics() {
        MetricsRestTemplateCustomizer restTemplateMetrics = Metrics.getRestTemplateMetrics("smart");
        smartFactory.setCustomizer(restTemplateMetrics);
        smartFactory.reconfigure();
    }

    /**
     * Same pattern as the other services. Here the decorator is the one built in
     * PortalConfiguration with AuthMetrics.
     */
    private void addPapayaServiceMetrics() {
        if (papayaService instanceof MeteredPapayaService meteredPapayaService) {
            Metrics.bindToMeterRegistry(meteredPapayaService);
        }
    }

    /**
     * The Rostelecom payment client gets its own customizer name, "rostelecom_payment_gw", which
     * keeps it apart from the other clients.
     */
    private void addRostelecomRestTemplateMetrics() {
        MetricsRestTemplateCustomizer restTemplateMetrics = Metrics.getRestTemplateMetrics("rostelecom_payment_gw");
        rostelecomClientFactory.setCustomizer(restTemplateMetrics);
        rostelecomClientFactory.reconfigure();
    }

    private void addAlfaIdRestTemplateMetrics() {
        MetricsRestTemplateCustomizer restTemplateMetrics = Metrics.getRestTemplateMetrics("alfa_id");
        alfaIdClientFactory.setCustomizer(restTemplateMetrics);
        alfaIdClientFactory.reconfigure();
    }

    private void addSberIdRestTemplateMetrics() {
        MetricsRestTemplateCustomizer restTemplateMetrics = Metrics.getRestTemplateMetrics("sber_id");
        sberIdClientFactory.setCustomizer(restTemplateMetrics);
        sberIdClientFactory.reconfigure();
    }

    private void addCacheMetrics() {
        Metrics.addCaches(cacheManager);
    }

    /**
     * Each pool is added separately, so several Hikari data sources each get their own metrics.
     */
    private void addHikariMetrics() {
        dataSources.forEach(dataSource -> {
            if (dataSource instanceof HikariDataSource hds) {
                Metrics.addHikari(hds);
            }
        });
    }

    private void addSparRestTemplateMetrics() {
        MetricsRestTemplateCustomizer restTemplateMetrics = Metrics.getRestTemplateMetrics("spar");
        sparFactory.setCustomizer(restTemplateMetrics);
        sparFactory.reconfigure();
    }

    private void addSparServiceMetrics() {
        if (sparService instanceof MeteredSparService meteredSparService) {
            Metrics.bindToMeterRegistry(meteredSparService);
        }
    }
}
