/*
 * These integration tests run with the operator already signed in through the login form. Before
 * each test, signIn stores a one-hour session timeout and a customer cabinet at localhost port
 * 8080, opens a browser, signs in as admin and keeps the main page. That page's body later goes
 * into the logout and async posts. signOut posts the logout only while that page is held, so a
 * test that signs out itself leaves nothing for the after-hook to do. The tests cover handing the
 * session to a second browser by its uuid, the login-state and idle probes, the cabinet form and
 * the demo preview link.
 */
package org.cyberix.portal.admin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.WifiCabProperties;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Session handoff and checks, the customer cabinet link and the demo page, for an operator signed in with
 * the login form.
 */
class SessionHandoffTest extends AdminProgramTest {

    private Browser browser;
    /**
     * The main page from sign-in. Its body is passed to every post, and a non-null value means the
     * session is still open.
     */
    private HttpResponse<String> main;

    /**
     * The customer cabinet at http://localhost:8080 and a session timeout of an hour, whatever other
     * tests stored; the superuser signed in on the main page.
     */
    @BeforeEach
    void signIn() throws Exception {
        // The async get_session_timeout check in the first test expects 60, so that assertion must
        // change along with this value.
        store(Module.CONSTRUCTOR, null, EpcProperties.SESSION_TIMEOUT, Duration.ofMinutes(60));
        store(Module.WIFI_CAB, null, cabinet -> {
            cabinet.set(WifiCabProperties.PROTOCOL, "http");
            cabinet.set(WifiCabProperties.HOST, "localhost");
            cabinet.set(WifiCabProperties.PORT, 8080);
        });
        useNbiServiceAccount();
        browser = browser();
        browser.login("admin", "admin");
        main = browser.get("main.htm");
    }

    /** Signs out, unless the test has. */
    @AfterEach
    void signOut() throws Exception {
        if (main != null) {
            browser.post("logout", main.body());
            // Cleared so that a second call does nothing. The first test calls this method itself,
            // and the after-hook then skips the logout.
            main = null;
        }
    }

    @Test
    void sessionIsHandedOverByItsUuidAndChecked() throws Exception {
        // The handoff uuid is read from result.text of the JSON answer.
        String uuid = new JSONObject(browser.get("getuuid.htm").body()).getJSONObject("result").getString("text");
        // A fresh browser with no session of its own, so a session it shows can only have come
        // from the uuid.
        Browser other = browser();
        HttpResponse<String> handedOver = other.get("getsession.htm?uuid=" + uuid);
        assertEquals(302, handedOver.statusCode());
        assertTrue(handedOver.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/main.htm"));
        // The superuser marker appears HTML-escaped in the page, hence the entity form.
        assertTrue(other.follow(handedOver).body().contains("&lt;admin:superuser&gt;"), "the other browser has the session");
        // An unknown uuid gives the system error page rather than a redirect.
        assertTrue(browser().get("getsession.htm?uuid=unknown").body().contains("<h1>System error</h1>"));

        // Only the login of this session's own user reads as authenticated. Another login, or the
        // same login from a browser with no session, gives false.
        HttpResponse<String> loggedIn = browser.get("isloggedin.htm?login=admin");
        assertEquals("{\"result\":{\"authenticated\":true}}", loggedIn.body());
        assertEquals("http://localhost:8080", loggedIn.headers().firstValue("Access-Control-Allow-Origin").orElseThrow());
        assertEquals("{\"result\":{\"authenticated\":false}}", browser.get("isloggedin.htm?login=operator").body());
        assertEquals("{\"result\":{\"authenticated\":false}}", browser().get("isloggedin.htm?login=admin").body());

        assertEquals("{\"success\":true}", browser.get("idle").body());
        // The async call needs the main page as the Referer and its body as the form source. It
        // reports the timeout in minutes.
        JSONObject timeout = new JSONObject(browser.from("main.htm").post("async", main.body(),
                "action", "get_session_timeout").body());
        assertTrue(timeout.getBoolean("success"));
        assertEquals(60, timeout.getInt("timeout"));

        signOut();
        // After sign-out the same uuid no longer resolves, even from a new browser.
        assertTrue(browser().get("getsession.htm?uuid=" + uuid).body().contains("<h1>System error</h1>"),
                "the uuid leaves the store with the session");
    }

    @Test
    void customerCabinetPageSendsTheOperatorsLogin() throws Exception {
        assertTrue(main.body().contains("href=\"openCab.htm\""), main.body());
        String page = browser.get("openCab.htm").body();
        // The cabinet page is a form aimed at the cabinet's wifi-cab path that carries the
        // operator's login and password as fields.
        assertTrue(page.contains("action=\"http://localhost:8080/wifi-cab\""), page);
        assertTrue(page.contains("name=\"login\" value=\"admin\""), page);
        assertTrue(page.contains("name=\"password\" value=\"admin\""), page);
    }

    @Test
    void demoPageLinksToThePreview() throws Exception {
        // Captures the href of the first ep-demo login link. Its ampersands are HTML-escaped, so
        // they are turned back before the request is sent.
        Matcher link = Pattern.compile("href=\"(/ep-demo/login[^\"]*)\"").matcher(browser.get("demo.htm").body());
        assertTrue(link.find());
        // Sent with a plain client that has no cookie handler, so the preview is fetched without
        // the operator's session.
        HttpResponse<String> preview = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + link.group(1).replace("&amp;", "&"))).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, preview.statusCode());
        assertTrue(preview.body().contains("The SMS with the code was sent to +71234567890"), preview.body());
    }
}
