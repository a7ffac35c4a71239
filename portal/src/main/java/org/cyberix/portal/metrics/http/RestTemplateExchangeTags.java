package org.cyberix.portal.metrics.http;

import io.micrometer.core.instrument.Tag;

import java.io.IOException;

import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Tags of an HTTP exchange made through a RestTemplate.
 */
public final class RestTemplateExchangeTags {

    private RestTemplateExchangeTags() {
    }

    /**
     * The request method, e.g. "GET".
     */
    public static Tag method(HttpRequest request) {
        return Tag.of("method", request.getMethodValue());
    }

    /**
     * The response status code; "CLIENT_ERROR" when there is no response, "IO_ERROR" when it
     * cannot be read.
     */
    public static Tag status(ClientHttpResponse response) {
        if (response == null) {
            return Tag.of("status", "CLIENT_ERROR");
        }
        try {
            return Tag.of("status", String.valueOf(response.getRawStatusCode()));
        } catch (IOException e) {
            return Tag.of("status", "IO_ERROR");
        }
    }
}
