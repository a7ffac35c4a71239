/*
 * Owns the program's single Prometheus meter registry and the static helpers that feed it. The
 * static block adds the common tag application="Portal" and binds JVM memory, thread, processor,
 * file descriptor and uptime metrics. Other components attach their own sources later: caches, the
 * Jetty thread pool, a Hikari pool, RestTemplate clients or any MeterBinder. snapshot renders
 * everything in Prometheus text format, to be served with CONTENT_TYPE. Timers start when obtained
 * and record when stopped or closed.
 */
package org.cyberix.portal.metrics;

import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.metrics.micrometer.MicrometerMetricsTrackerFactory;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.FileDescriptorMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.util.Collections;

import org.eclipse.jetty.util.thread.ThreadPool;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.metrics.http.AutoTimer;
import org.cyberix.portal.metrics.http.DefaultRestTemplateExchangeTagsProvider;
import org.cyberix.portal.metrics.http.MetricsRestTemplateCustomizer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Metrics {

    /**
     * Media type of the Prometheus text exposition format that snapshot produces, for the HTTP
     * response that serves it.
     */
    public static final String CONTENT_TYPE = "text/plain; version=0.0.4; charset=utf-8";

    private static final PrometheusMeterRegistry REGISTRY = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

    static {
        // The common tag is set before the binders run, so the JVM and system meters registered
        // next carry it as well.
        REGISTRY.config().commonTags("application", "Portal");
        new JvmMemoryMetrics().bindTo(REGISTRY);
        new ProcessorMetrics().bindTo(REGISTRY);
        new JvmThreadMetrics().bindTo(REGISTRY);
        new FileDescriptorMetrics().bindTo(REGISTRY);
        new UptimeMetrics().bindTo(REGISTRY);
    }

    public static MeterRegistry getMeterRegistry() {
        return REGISTRY;
    }

    @NotNull
    public static String snapshot() {
        return REGISTRY.scrape();
    }

    @NotNull
    public static MetricsTimer getTimer(@NotNull String name, @Nullable String... tags) {
        // REGISTRY.timer returns the existing timer for the same name and tags or creates one.
        // Tags are key/value pairs, and an odd count is rejected by Micrometer. The sample starts
        // at once, so the measured span runs from this call to stop.
        return new MicrometerTimer(REGISTRY.timer(name, tags), Timer.start(REGISTRY));
    }

    @NotNull
    public static MetricsTimer getRequestTimer(@NotNull String requestURI) {
        // For example, "/login" yields the timer "request" tagged URI="/login", and each distinct
        // URI becomes its own series.
        return getTimer("request", "URI", requestURI);
    }

    public static void addCaches(@NotNull CacheManager cacheManager) {
        // Each cache is measured under the name it has as a key in the map from getAll.
        cacheManager.getAll().forEach((cacheName, cache) -> {
            new CaffeineCacheHitRateMetrics(cache, cacheName).bindTo(REGISTRY);
        });
    }

    public static void addServerThreadPool(@NotNull ThreadPool serverThreadPool) {
        new JettyServerThreadPoolMetrics(serverThreadPool, Collections.emptyList()).bindTo(REGISTRY);
    }

    public static void addHikari(@NotNull HikariDataSource hikariDataSource) {
        // The pool reports its metrics through a Micrometer tracker into this same registry.
        hikariDataSource.setMetricsTrackerFactory(new MicrometerMetricsTrackerFactory(REGISTRY));
    }

    public static MetricsRestTemplateCustomizer getRestTemplateMetrics(String apiName) {
        // For example, apiName "billing" gives the metric name "billing_rest_template".
        String metricsName = apiName + "_rest_template";
        return new MetricsRestTemplateCustomizer(
                REGISTRY,
                new DefaultRestTemplateExchangeTagsProvider(),
                metricsName,
                AutoTimer.ENABLED
        );
    }

    public static void bindToMeterRegistry(MeterBinder meterBinder) {
        meterBinder.bindTo(REGISTRY);
    }

    /**
     * AutoCloseable so that a try-with-resources block records the elapsed time on exit. Calling
     * stop and then closing records two durations.
     */
    public interface MetricsTimer extends AutoCloseable {
        void stop();

        @Override
        default void close() {
            stop();
        }
    }

    private static class MicrometerTimer implements MetricsTimer {
        private final Timer timer;
        private final Timer.Sample sample;

        @Override
        public void stop() {
            sample.stop(timer);
        }

        public MicrometerTimer(final Timer timer, final Timer.Sample sample) {
            this.timer = timer;
            this.sample = sample;
        }
    }

    /**
     * Throws, so even a reflective call cannot create an instance.
     */
    private Metrics() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
