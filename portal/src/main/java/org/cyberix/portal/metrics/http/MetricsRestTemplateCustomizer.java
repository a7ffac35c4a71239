/*
 * Times and counts each HTTP exchange made through a RestTemplate, using Micrometer meters
 * registered in the given registry. customize() puts the intercept method at the head of the
 * template's interceptor list. For each exchange, intercept() runs the rest of the chain and then,
 * in a finally block, records the elapsed time (only when the auto timer is enabled) and bumps the
 * "_responses" counter. Both meters take their tags from the tag provider, which is given the
 * request and the response, or null when no response came back.
 */
package org.cyberix.portal.metrics.http;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestTemplate;

/**
 * Adds an interceptor to a RestTemplate that times each exchange under the metric name (when the
 * auto timer is enabled) and counts the responses under "NAME_responses".
 */
public class MetricsRestTemplateCustomizer implements RestTemplateCustomizer {

    private final MeterRegistry meterRegistry;
    private final RestTemplateExchangeTagsProvider tagProvider;
    private final String metricName;
    private final AutoTimer autoTimer;

    public MetricsRestTemplateCustomizer(MeterRegistry meterRegistry,
                                         RestTemplateExchangeTagsProvider tagProvider,
                                         String metricName,
                                         AutoTimer autoTimer) {
        this.meterRegistry = meterRegistry;
        this.tagProvider = tagProvider;
        this.metricName = metricName;
        this.autoTimer = autoTimer;
    }

    @Override
    public void customize(RestTemplate restTemplate) {
        // The list is rebuilt with this interceptor at index 0, so it is the first in the chain
        // and its timing covers every interceptor added earlier.
        List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>(restTemplate.getInterceptors());
        interceptors.add(0, this::intercept);
        restTemplate.setInterceptors(interceptors);
    }

    private ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        long start = System.nanoTime();
        // Left null when execute() throws, so the finally block still records the exchange and
        // hands the tag provider a null response.
        ClientHttpResponse response = null;
        try {
            response = execution.execute(request, body);
            return response;
        } finally {
            if (autoTimer.isEnabled()) {
                // Builders are used on each call; Micrometer's register() returns the meter
                // already held for the same name and tags, so repeated exchanges add to one timer
                // per tag set.
                Timer.builder(metricName)
                        .tags(tagProvider.getTimerTags(request, response))
                        .register(meterRegistry)
                        .record(System.nanoTime() - start, TimeUnit.NANOSECONDS);
            }
            // The counter is incremented for every exchange, failed ones included, whatever the
            // auto timer says.
            Counter.builder(metricName + "_responses")
                    .tags(tagProvider.getCounterTags(request, response))
                    .register(meterRegistry)
                    .increment();
        }
    }
}
