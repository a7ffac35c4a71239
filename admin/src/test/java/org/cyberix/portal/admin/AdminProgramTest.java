package org.cyberix.portal.admin;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.cyberix.portal.admin.app.CyberixPortalConstructorApplication;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the admin tests: the program started through its own configuration (the test config
 * file given as its --config.files, the database on MariaDB, the stand-ins of stubs/) on a random
 * port, one Spring context shared by all admin tests, and a browser that keeps its cookies.
 */
@SpringBootTest(classes = CyberixPortalConstructorApplication.class,
        webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        args = "--config.files=src/test/resources/admin-test.conf")
public abstract class AdminProgramTest {

    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");

    static {
        // The program reads the public key of the API tokens when it starts.
        ApiTokens.writePublicKey();
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected PortalDatabase database;

    @Autowired
    private NbiPool nbiPool;

    /**
     * Points the NBI connection at the service account of the NBI stand-in, as an operator does on
     * the NBI settings screen, so the program can read operators from NBI.
     */
    protected void useNbiServiceAccount() {
        store(Module.NBI, null, nbi -> {
            nbi.set(NbiProperties.LOGIN, "softwlc_service");
            nbi.set(NbiProperties.PASSWORD, "softwlc_service");
        });
        nbiPool.reconfigure();
    }

    /** Stores one setting of the module for the portal (for all portals when null). */
    protected <T> void store(Module module, Integer portalId, Property<T> property, T value) {
        store(module, portalId, settings -> settings.set(property, value));
    }

    /** Stores the settings of the module for the portal (for all portals when null) with the change made. */
    protected void store(Module module, Integer portalId, Consumer<Values.Mutable> change) {
        Values.Mutable settings = database.getProperties().getProperties(module, portalId).toMutable();
        change.accept(settings);
        database.getProperties().setProperties(settings, portalId);
    }

    /** A copy of the "default" portal, made in the database (a portal of the name made before removed). */
    protected Portal portal(String name, String domain) {
        remove(name);
        return database.getPortals().createClone(database.getPortals().findByName("default").getId(), name,
                AccessScope.fromDomainString(domain));
    }

    /** Removes the portal of the name from the database, if there is one. */
    protected void remove(String name) {
        Portal portal = database.getPortals().findByName(name);
        if (portal != null) {
            database.getPortals().delete(portal.getId());
        }
    }

    /** A browser of its own: cookies (the session) are kept, redirects are not followed. */
    protected Browser browser() {
        return new Browser();
    }

    protected class Browser {
        private final HttpClient client = HttpClient.newBuilder()
                .cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        private String referer;

        /** The page the next posts come from: their Referer, which /async and /admin need. */
        public Browser from(String page) {
            referer = page;
            return this;
        }

        public HttpResponse<String> get(String path) throws IOException, InterruptedException {
            return client.send(HttpRequest.newBuilder(uri(path)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        /** Posts the form with the CSRF token of the page just shown. */
        public HttpResponse<String> post(String path, String page, String... fields)
                throws IOException, InterruptedException {
            Map<String, String> form = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i += 2) {
                form.put(fields[i], fields[i + 1]);
            }
            form.put("_csrf", csrfToken(page));
            String body = form.entrySet().stream()
                    .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
            HttpRequest.Builder request = HttpRequest.newBuilder(uri(path))
                    .header("Content-Type", "application/x-www-form-urlencoded");
            if (referer != null) {
                request.header("Referer", uri(referer).toString());
            }
            return client.send(request.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        /**
         * Posts an action to "async" from the page of the portal, as the page's script does: the
         * Referer names the portal, the form holds the action's fields and the CSRF token of the page.
         */
        public HttpResponse<String> action(String portal, String page, String... fields)
                throws IOException, InterruptedException {
            StringBuilder body = new StringBuilder("_csrf=").append(csrfToken(page));
            for (int i = 0; i < fields.length; i += 2) {
                body.append('&').append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return client.send(HttpRequest.newBuilder(uri("async"))
                            .header("Content-Type", "application/x-www-form-urlencoded")
                            .header("Referer", uri("main.htm?vp=" + URLEncoder.encode(portal, StandardCharsets.UTF_8)).toString())
                            .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        /** Follows one redirect of the response. */
        public HttpResponse<String> follow(HttpResponse<String> redirect) throws IOException, InterruptedException {
            String location = redirect.headers().firstValue("Location").orElseThrow();
            return client.send(HttpRequest.newBuilder(redirect.uri().resolve(location)).GET().build(),
                    HttpResponse.BodyHandlers.ofString());
        }

        /** Opens the login page and signs in with the form. */
        public HttpResponse<String> login(String login, String password) throws IOException, InterruptedException {
            HttpResponse<String> page = get("login.htm");
            return post("auth", page.body(), "login", login, "password", password);
        }

        /** Sends a request the test builds (a multipart or JSON body, headers) to the path. */
        public HttpResponse<String> send(String path, HttpRequest.Builder request)
                throws IOException, InterruptedException {
            return client.send(request.uri(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
        }

        private URI uri(String path) {
            return URI.create("http://localhost:" + port + "/epadmin/" + path);
        }
    }

    protected static String csrfToken(String page) {
        Matcher matcher = CSRF.matcher(page);
        assertTrue(matcher.find(), "the page has no CSRF token");
        return matcher.group(1);
    }
}
