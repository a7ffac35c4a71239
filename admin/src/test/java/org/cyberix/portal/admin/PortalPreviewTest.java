/*
 * Requests the /ep-demo pages over plain HTTP with one client that keeps cookies, building each
 * query from the page's own parameters plus COMMON. Each page is checked for status 200, the
 * shared title and two fragments. The get helper URL-encodes every query value but not the names,
 * so JSON values reach the server intact. The style sheet is posted form-encoded, and the old
 * download paths are checked with a second client that does not follow redirects.
 */
package org.cyberix.portal.admin;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The portal preview /ep-demo: the portal's own pages rendered from the settings in the query (no
 * sign-in), its style sheet, its language and the redirects of the old download paths.
 */
class PortalPreviewTest extends AdminProgramTest {

    /** What the constructor sends with every page: the language and the portal's look. */
    private static final String COMMON = "locale=en&resourceLinks={}&style={\"backgroundColor\":\"ff1122\"}"
            + "&commonStyle={}&portalLocales={\"en\":\"English\"}&contentPagesPath=/pages/&customContent=page.html";

    /**
     * The CookieManager keeps the preview session between requests. The language test relies on
     * this, since the second request must reuse the session the first one set up.
     */
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    /**
     * Each row is the page with its own query, then two fragments its HTML must contain. The
     * delimiter is '|' because the JSON values contain commas.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
            "index?defaultCountryCode=russia/7&preferredCountryCodes=[]&authEnabled=true&regEnabled=true&outboundSms=true"
                    + "|<button type=\"submit\" class=\"primary-button\">Sign in</button>|<option value=\"outbound_sms\">Get a code by SMS</option>",
            "login?defaultCountryCode=russia/7|The SMS with the code was sent to +71234567890|name=\"password\" value=\"code\"",
            "email-login|The code was sent to address@mail.example|name=\"password\" value=\"code\"",
            "tariffs?tariffs={\"free-1h\":\"Free hour\"}|Choose a tariff|id=\"tariff-free-1h\"",
            "success|<iframe id=\"success-content\" src=\"/pages/page.html\">|Go online",
            "help|<iframe id=\"content\" src=\"/pages/page.html\">|</body>",
            "agreement|<iframe id=\"content\" src=\"/pages/page.html\">|</body>",
            "privacy-policy|src=\"/epadmin/download/private/default/en/page.html\"|</body>",
            "credit-limit|src=\"/pages/page.html\"|action=\"session-over\"",
            "access-denied|src=\"/pages/page.html\"|</body>",
            "access-limited|src=\"/pages/page.html\"|</body>",
            "welcome?defaultCountryCode=russia/7&useAdditionalParams=true&useParamName=true|First name 71234567890|id=\"accept\"",
            "redirect-page?customPageIndex=2|src=\"/pages/page.html?index=2\"|</body>",
            "wait-call-sms?authType=inbound_call|Call one of these numbers from the phone|&lt;phone numbers of the portal&gt;",
            "out-of-service|src=\"/pages/page.html\"|</body>",
            "sberbank|999.0 RUB|src=\"/pages/page.html\"",
            "rtk-payment-rules|src=\"/epadmin/download/private/default/en/page.html\"|</body>",
            "session-expired|Your session has expired|action=\"#\"",
            "poll-demo|Do you like our portal?|data-demo=\"true\"",
            "poll-demo?pollJson={\"id\":7,\"name\":\"Visit\",\"domain\":\"\",\"greeting\":\"Hello\",\"language\":\"en\",\"questions\":"
                    + "[{\"id\":1,\"type\":\"text\",\"text\":\"Why?\",\"required\":false,\"custom\":false,\"options\":[]}]}"
                    + "|Why?|data-demo=\"true\"",
            "mobile-id-wait|Confirm the sign-in on your phone|Send the request again"})
    void theConstructorPreviewsThePortalsPages(String page, String shown, String alsoShown) throws Exception {
        // Uses '&' if the page already has a query and '?' otherwise. For example, "help" becomes
        // "help?locale=en&...".
        HttpResponse<String> response = get(page + (page.contains("?") ? "&" : "?") + COMMON);

        assertEquals(200, response.statusCode());
        assertTrue(response.body().contains("<title>Cyberix Portal</title>"), response.body());
        assertTrue(response.body().contains(shown), response.body());
        assertTrue(response.body().contains(alsoShown), response.body());
    }

    @Test
    void theStyleSheetOfTheSettingsInTheForm() throws Exception {
        HttpResponse<String> css = client.send(HttpRequest.newBuilder(uri("style"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("params=" + encode("{\"backgroundColor\":\"ff1122\"}")))
                .build(), HttpResponse.BodyHandlers.ofString());

        assertEquals(200, css.statusCode());
        assertTrue(css.headers().firstValue("Content-Type").orElseThrow().startsWith("text/css"));
        // The colour "ff1122" from the form comes back as the one rule, with "#" prepended.
        assertEquals(".color-background {\n    background-color: #ff1122;\n}\n", css.body());
    }

    @Test
    void theLanguageOfThePreviewStaysForItsSession() throws Exception {
        // The first request sets the session's language to "ru".
        assertEquals("ru", get("help?" + COMMON.replace("locale=en", "locale=ru"))
                .headers().firstValue("Content-Language").orElseThrow());
        // "xx" is not a language the preview takes, so the session keeps "ru" from the request
        // before.
        assertEquals("ru", get("help?" + COMMON.replace("locale=en", "locale=xx"))
                .headers().firstValue("Content-Language").orElseThrow());
    }

    @Test
    void theOldDownloadPathsRedirectToTheConstructor() throws Exception {
        // A client built with newHttpClient does not follow redirects, so the 301 and its Location
        // can be checked.
        HttpClient noRedirects = HttpClient.newHttpClient();
        Map<String, String> moved = Map.of(
                "download/shared/12", "/epadmin/download/12",
                "download/12", "/epadmin/download/12",
                "download/shared/default/en/logo", "/epadmin/download/shared/default/en/logo",
                "download/default/en/custom.css", "/epadmin/download/default/en/custom.css");
        for (Map.Entry<String, String> path : moved.entrySet()) {
            HttpResponse<String> response = noRedirects.send(HttpRequest.newBuilder(uri(path.getKey())).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(301, response.statusCode(), path.getKey());
            // Removes the scheme, host and port, so an absolute or a relative Location compares
            // the same.
            assertEquals(path.getValue(), response.headers().firstValue("Location").orElseThrow()
                    .replaceFirst("^http://localhost:\\d+", ""), path.getKey());
        }
    }

    @Test
    void withoutTheLanguageOrWithBadJsonTheRequestIsBad() throws Exception {
        // In order: no locale, style JSON missing its closing brace, tariffs as an array instead
        // of an object, and style params that are not JSON. Each of these is a 400.
        assertEquals(400, get("help?" + COMMON.replace("locale=en&", "")).statusCode());
        assertEquals(400, get("help?" + COMMON.replace("\"ff1122\"}", "\"ff1122\"")).statusCode());
        assertEquals(400, get("tariffs?tariffs=[]&" + COMMON).statusCode());
        assertEquals(400, client.send(HttpRequest.newBuilder(uri("style"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("params=nope")).build(),
                HttpResponse.BodyHandlers.ofString()).statusCode());
    }

    /**
     * Splits at the first '?', keeps the path and the '?' as they are, and encodes only each
     * value. For example, "a?x={}&y=1" becomes "a?x=%7B%7D&y=1". A pair without '=' has indexOf
     * -1, so the whole pair is encoded as a value.
     */
    private HttpResponse<String> get(String pathAndQuery) throws Exception {
        int query = pathAndQuery.indexOf('?');
        StringBuilder encoded = new StringBuilder(pathAndQuery.substring(0, query + 1));
        for (String pair : pathAndQuery.substring(query + 1).split("&")) {
            int eq = pair.indexOf('=');
            // No '&' goes before the first pair, because the builder then still ends with '?'.
            encoded.append(encoded.charAt(encoded.length() - 1) == '?' ? "" : "&")
                    .append(pair, 0, eq + 1).append(encode(pair.substring(eq + 1)));
        }
        return client.send(HttpRequest.newBuilder(uri(encoded.toString())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private URI uri(String path) {
        // Every request goes to the preview path on the local port the admin program runs on.
        return URI.create("http://localhost:" + port + "/ep-demo/" + path);
    }

    /**
     * This is form encoding, so a space becomes '+' and quotes and braces become %-escapes.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
