package org.cyberix.portal.controller;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Pages of a guest of the "default" portal: each test is one browser (its session cookie kept, no
 * redirect followed) that an access point or the BRAS sends to the portal.
 */
abstract class GuestPagesTest extends GuestTest {

    protected TestRestTemplate browser;

    @BeforeEach
    void openBrowser() {
        browser = new TestRestTemplate(TestRestTemplate.HttpClientOption.ENABLE_COOKIES);
    }

    protected ResponseEntity<String> get(String path, HttpHeaders headers) {
        return browser.exchange(url(path), HttpMethod.GET, new HttpEntity<>(asBrowser(headers)), String.class);
    }

    protected ResponseEntity<String> post(String path, HttpHeaders headers) {
        return browser.exchange(url(path), HttpMethod.POST, new HttpEntity<>(asBrowser(headers)), String.class);
    }

    /**
     * A browser asks for HTML; the page scripts ask for JSON.
     */
    private static HttpHeaders asBrowser(HttpHeaders headers) {
        if (headers.getAccept().isEmpty()) {
            headers.setAccept(List.of(MediaType.TEXT_HTML));
        }
        return headers;
    }

    /**
     * The path a redirect leads to (on a session's first response it also carries the session id).
     */
    protected static String redirect(ResponseEntity<String> response) {
        return response.getHeaders().getLocation() == null ? null : response.getHeaders().getLocation().getPath();
    }

    /**
     * The headers of an access point that sends a guest of the SSID Cyberix-Guest in the given
     * state.
     */
    protected static HttpHeaders apHeaders(String state) {
        return apHeaders("a8:5b:78:11:22:33", state);
    }
}
