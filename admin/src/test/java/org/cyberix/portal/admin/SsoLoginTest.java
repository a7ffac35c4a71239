/*
 * This is the base for the SSO integration tests. The static block starts a StandInServer from the
 * stubs/http.json data and reserves a free port for the program. ssoSettings then points the
 * program's HTTP port, the SSO auth and REST ports, and the redirect address at these ports before
 * the Spring context starts. operatorSignsInAndOutThroughSso, run by every subclass, first follows
 * the login redirect to the authorization address and signs in there with a separate client. It
 * then follows the redirects back to the main page and logs out through sso_logout.
 */
package org.cyberix.portal.admin;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.cyberix.stubs.DataFiles;
import org.cyberix.stubs.http.StandInServer;
import org.junit.jupiter.api.Test;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * SSO login and logout against the SSO of the stand-in HTTP program: the program started
 * with SSO on, its sso.* settings pointed at the stand-in; each subclass chooses a strategy (RTK
 * 1.0 and 2.0, Keycloak) and gets a program of its own, closed after it.
 */
@TestPropertySource(properties = {"sso.enabled=true", "sso.local_login_allowed=true",
        "sso.params.client_secret=sso-secret"})
@DirtiesContext
abstract class SsoLoginTest extends AdminProgramTest {

    // The provider's page is fetched with this client, not the Browser. Its default policy follows
    // no redirects, which lets signIn see the 302 back to the program.
    private static final HttpClient SIGN_IN = HttpClient.newHttpClient();
    private static final StandInServer STAND_IN;
    /** The program's port, known before it starts: the redirect address of the SSO settings names it. */
    private static final int PORT;

    static {
        // Port 0 asks the system for any free port. The number is read while the socket is open,
        // and the socket is released when the try ends, before the program binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            // Also started on port 0, so the actual port is always read through port().
            STAND_IN = StandInServer.start(0, DataFiles.load("stubs.http.data", "stubs/http.json"));
            PORT = free.getLocalPort();
        } catch (Exception e) {
            // A static final field must be assigned or the initializer must throw, so any startup
            // failure makes the class unloadable.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void ssoSettings(DynamicPropertyRegistry registry) {
        registry.add("jetty.http.port", () -> PORT);
        registry.add("sso.auth.port", STAND_IN::port);
        registry.add("sso.rest.port", STAND_IN::port);
        registry.add("sso.params.redirect_uri", SsoLoginTest::redirectUri);
    }

    @Test
    void operatorSignsInAndOutThroughSso() throws Exception {
        useNbiServiceAccount();
        Browser browser = browser();

        // The first redirect goes to the program's own SSO entry, and following it once yields the
        // provider's authorization address.
        HttpResponse<String> toProvider = browser.follow(browser.get("login.htm"));
        String authorize = toProvider.headers().firstValue("Location").orElseThrow();
        // Only the prefix is checked, so any parameters after redirect_uri are not pinned.
        assertTrue(authorize.startsWith(ssoUrl("/sso/auth?client_id=epadmin&redirect_uri=" + encode(redirectUri()))), authorize);
        // signIn returns the provider's 302 back to the program. followAll then chases the
        // program's own redirects until a page arrives.
        HttpResponse<String> main = followAll(browser, browser.follow(signIn(authorize, "sso-admin")));
        assertTrue(main.body().contains("&lt;admin:superuser&gt;"), main.body());
        assertTrue(browser.get("openCab.htm").body().contains("/wifi-cab/sso\""), "the cabinet is opened through SSO too");

        // Logout goes through two redirects: first to the program's sso_logout, then to the
        // provider's logout carrying the encoded redirect address.
        HttpResponse<String> toSsoLogout = browser.post("logout", main.body());
        assertTrue(toSsoLogout.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/sso_logout"));
        assertEquals(ssoUrl("/sso/logout?redirect_uri=" + encode(redirectUri())),
                browser.follow(toSsoLogout).headers().firstValue("Location").orElseThrow());
        // Once signed out, main.htm redirects instead of serving the page.
        assertEquals(302, browser.get("main.htm").statusCode());
    }

    /** The user signs in at the stand-in's authorization page, which sends the browser back. */
    static HttpResponse<String> signIn(String authorize, String login) throws Exception {
        // The authorization address already has a query, so the credentials are appended with '&'.
        // The login is not URL-encoded, so it must need no escaping.
        HttpResponse<String> back = SIGN_IN.send(HttpRequest.newBuilder(URI.create(authorize + "&login=" + login
                + "&password=sso-pass")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(302, back.statusCode(), back.body());
        return back;
    }

    static HttpResponse<String> followAll(Browser browser, HttpResponse<String> response) throws Exception {
        // Loops only on status 302. Any other status, including other redirect codes, ends the
        // loop and is returned.
        while (response.statusCode() == 302) {
            response = browser.follow(response);
        }
        return response;
    }

    private static String redirectUri() {
        return "http://localhost:" + PORT + "/epadmin/sso";
    }

    private static String ssoUrl(String path) {
        return "http://localhost:" + STAND_IN.port() + path;
    }

    private static String encode(String value) {
        // Form encoding of the whole value, so for example ':' becomes %3A and '/' becomes %2F,
        // matching what the program puts into redirect_uri.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
