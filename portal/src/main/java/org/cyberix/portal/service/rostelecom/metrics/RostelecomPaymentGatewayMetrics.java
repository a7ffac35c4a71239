/*
 * Records Rostelecom gateway counters in a Micrometer registry. The redirect counter is built once
 * in the constructor and reused. The other methods build a counter with a status tag on every call
 * and rely on the registry returning the meter already registered under the same name and tags, so
 * repeated increments add to one series per tag value.
 */
package org.cyberix.portal.service.rostelecom.metrics;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

import org.cyberix.portal.metrics.MetricsTags;
import org.cyberix.portal.metrics.Status;
import org.cyberix.portal.payments.rostelecom.RtkPaymentStatusCodes;
import org.springframework.stereotype.Component;

@Component
public class RostelecomPaymentGatewayMetrics {
    private final MeterRegistry registry;
    /**
     * Has no tags, so it is a single series, and it is registered at construction, so it exists
     * before the first redirect.
     */
    private final Counter redirectedBackClientRequestCount;

    public RostelecomPaymentGatewayMetrics(MeterRegistry registry) {
        this.registry = registry;
        this.redirectedBackClientRequestCount = Counter.builder(RostelecomMetricsInfo.rostelecom_payment_gw_redirect_back_clients.name())
                .description(RostelecomMetricsInfo.rostelecom_payment_gw_redirect_back_clients.getDescription())
                .register(registry);
    }

    public void incrementRedirectedBackCount() {
        redirectedBackClientRequestCount.increment();
    }

    public void incrementPaymentRequest(Status status) {
        Counter.builder(RostelecomMetricsInfo.rostelecom_payment_gw_request.name())
                .description(RostelecomMetricsInfo.rostelecom_payment_gw_request.getDescription())
                .tag(MetricsTags.status.name(), status.name())
                .register(registry)
                .increment();
    }

    /**
     * Uses the same rostelecom_payment_gw_status name and status tag key as
     * incrementPaymentStatus; the two differ only in the tag value, a Status name here and a
     * payment code's enum name there.
     */
    public void incrementPaymentStatusRequest(Status status) {
        Counter.builder(RostelecomMetricsInfo.rostelecom_payment_gw_status.name())
                .description(RostelecomMetricsInfo.rostelecom_payment_gw_status.getDescription())
                .tag(MetricsTags.status.name(), status.name())
                .register(registry)
                .increment();
    }

    public void incrementPaymentStatus(RtkPaymentStatusCodes statusCode) {
        Counter.builder(RostelecomMetricsInfo.rostelecom_payment_gw_status.name())
                .description(RostelecomMetricsInfo.rostelecom_payment_gw_status.getDescription())
                .tag(MetricsTags.status.name(), statusCode.name())
                .register(registry)
                .increment();
    }

    /**
     * The tag value is the enum constant's name() rather than its numeric code, so each distinct
     * code gets its own series.
     */
    public void incrementConfirmedPaymentByCode(RtkPaymentStatusCodes code) {
        Counter.builder(RostelecomMetricsInfo.rostelecom_payment_gw_confirmed_status.name())
                .description(RostelecomMetricsInfo.rostelecom_payment_gw_confirmed_status.getDescription())
                .tag(MetricsTags.status.name(), code.name())
                .register(registry)
                .increment();
    }
}
