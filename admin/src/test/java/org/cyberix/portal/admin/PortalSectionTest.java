package org.cyberix.portal.admin;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the tests of a portal's sections: the superuser signed in (and out after each test, as
 * he may hold one session only), the screens of the "default" portal, its actions posted from
 * the screen (Referer with the portal, the page's CSRF token), and the running portal that
 * PortalService tells of each change.
 */
abstract class PortalSectionTest extends AdminProgramTest {

    protected static final String PORTAL = "default";

    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");

    private final HttpClient client = HttpClient.newBuilder()
            .cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    private String csrf;

    @BeforeEach
    void signIn() throws Exception {
        useNbiServiceAccount();
        RunningPortal.start(database);

        csrf = csrfOf(get("login.htm").body());
        assertEquals(302, post("auth", null, "login", "admin", "password", "admin").statusCode());
        csrf = csrfOf(get("main.htm").body());
    }

    @AfterEach
    void signOut() throws Exception {
        post("logout", null);
    }

    /** The main page with the section of the portal, as its menu item opens it. */
    protected String screen(String menu) throws IOException, InterruptedException {
        HttpResponse<String> page = get(screenPath(menu));
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    /** Posts the action from the portal's page to /async and reads the JSON answer. */
    protected JSONObject async(String action, String... fields) throws IOException, InterruptedException {
        String[] all = new String[fields.length + 2];
        all[0] = "action";
        all[1] = action;
        System.arraycopy(fields, 0, all, 2, fields.length);
        return new JSONObject(post("async", url(screenPath("dashboard")), all).body());
    }

    protected HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return client.send(HttpRequest.newBuilder(URI.create(url(path))).GET().build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Posts the form with the session's CSRF token, from the page named by the referer. */
    protected HttpResponse<String> post(String path, String referer, String... fields)
            throws IOException, InterruptedException {
        StringBuilder body = new StringBuilder("_csrf=").append(csrf);
        for (int i = 0; i < fields.length; i += 2) {
            body.append('&').append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url(path)))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        if (referer != null) {
            request.header("Referer", referer);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected String url(String path) {
        return "http://localhost:" + port + "/epadmin/" + path;
    }

    protected static String screenPath(String menu) {
        return "main.htm?vp=" + PORTAL + "&menu=" + menu;
    }

    /** Waits for the running portal to be told to drop the cache of the DAO. */
    protected void assertPortalCacheCleared(String dao) throws InterruptedException {
        String call;
        do {
            call = RunningPortal.nextCall();
            assertNotNull(call, "the portal was not told to clear " + dao);
        } while (!call.endsWith("&cache=" + dao));
        assertTrue(call.startsWith("/cyberix_portal/service/database/cache/clear token="), call);
    }

    private static String csrfOf(String page) {
        Matcher matcher = CSRF.matcher(page);
        assertTrue(matcher.find(), "the page has no CSRF token");
        return matcher.group(1);
    }
}
