package org.cyberix.portal.metrics.http;

import io.micrometer.core.instrument.Tag;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Provider of timer and counter tags for HTTP exchanges.
 */
public interface RestTemplateExchangeTagsProvider {

    /**
     * Tags for a timer meter.
     *
     * @param request  The initiated request
     * @param response The response
     * @return tags to use when timing HTTP responses
     */
    Iterable<Tag> getTimerTags(HttpRequest request, ClientHttpResponse response);

    /**
     * Tags for a counter meter.
     *
     * @param request  The initiated request
     * @param response The response
     * @return tags to use when counting HTTP responses
     */
    Iterable<Tag> getCounterTags(HttpRequest request, ClientHttpResponse response);
}
