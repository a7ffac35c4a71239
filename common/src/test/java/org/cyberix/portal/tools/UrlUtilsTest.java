/*
 * Pins UrlUtils behaviour: appending encoded parameters, converting an international address to
 * ASCII, validating URL and host formats, detecting local addresses, and resolving relative paths
 * against the request.
 */
package org.cyberix.portal.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class UrlUtilsTest {

    @Test
    void parametersGoIntoTheQueryBeforeTheFragment() {
        // LinkedHashMap keeps insertion order, which the expected query strings depend on.
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("sessionId", "a b&c");
        parameters.put("vrf", "1");

        // Form encoding turns the space into + and the & into %26. With an existing query the new
        // parameters follow an &, and they go before the #fragment.
        assertEquals("http://ya.ru/?sessionId=a+b%26c&vrf=1", UrlUtils.appendUriParameters("http://ya.ru/", parameters));
        assertEquals("http://ya.ru/p?x=1&sessionId=a+b%26c&vrf=1#top",
                UrlUtils.appendUriParameters("http://ya.ru/p?x=1#top", parameters));
    }

    @Test
    void internationalAddressBecomesAscii() {
        String url = "http://пример.рф/путь?q=1";

        assertFalse(UrlUtils.isOnlyASCII(url));
        // The host is converted to its ASCII form, the path is percent-encoded as UTF-8 bytes, and
        // the query is left unchanged.
        assertEquals("http://xn--e1afmkfd.xn--p1ai/%D0%BF%D1%83%D1%82%D1%8C?q=1", UrlUtils.toASCII(url));
    }

    @Test
    void formatsAndLocality() {
        assertTrue(UrlUtils.isValidUrlFormat("http://localhost:8080/polly"));
        assertFalse(UrlUtils.isValidUrlFormat("javascript:alert(1)"));
        assertTrue(UrlUtils.isValidHostFormat("nbi-server.example.com"));
        assertTrue(UrlUtils.isValidHostFormat("10.0.0.1"));
        assertFalse(UrlUtils.isValidHostFormat("bad host"));
        // Both a full URL and a bare host name are accepted.
        assertTrue(UrlUtils.isLocalAddress("http://127.0.0.1:8080/polly"));
        assertTrue(UrlUtils.isLocalAddress("localhost"));
        assertFalse(UrlUtils.isLocalAddress("192.0.2.1"));
    }

    @Test
    void relativeAddressTakesTheRequestHost() {
        // The request path plays no part; only the scheme, server name and port are used, and the
        // mock's scheme defaults to http.
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/epadmin/poll/demo");
        request.setServerName("admin.example.com");
        request.setServerPort(9001);

        assertEquals("http://admin.example.com:9001/polly/demo", UrlUtils.externalize("/polly/demo", request));
        // An address that already has a scheme is returned unchanged.
        assertEquals("https://polly.example.com/demo", UrlUtils.externalize("https://polly.example.com/demo", request));
    }
}
