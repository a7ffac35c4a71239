/*
 * Supplies tags for RestTemplate exchange metrics: timers get one tag built from the request's
 * method, and counters get one tag built from the response's status, both through
 * RestTemplateExchangeTags.
 */
package org.cyberix.portal.metrics.http;

import io.micrometer.core.instrument.Tag;

import java.util.Collections;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpResponse;

public class DefaultRestTemplateExchangeTagsProvider implements RestTemplateExchangeTagsProvider {

    @Override
    public Iterable<Tag> getTimerTags(HttpRequest request, ClientHttpResponse response) {
        return Collections.singletonList(RestTemplateExchangeTags.method(request));
    }

    @Override
    public Iterable<Tag> getCounterTags(HttpRequest request, ClientHttpResponse response) {
        return Collections.singletonList(RestTemplateExchangeTags.status(response));
    }
}
