package org.cyberix.portal.admin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.portal.admin.app.CyberixPortalConstructorApplication;
import org.cyberix.portal.admin.components.prison.Prison;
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

    @Autowired
    private Prison prison;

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
            String[] all = Arrays.copyOf(fields, fields.length + 2);
            all[fields.length] = "_csrf";
            all[fields.length + 1] = csrfToken(page);
            HttpRequest.Builder request = form(all);
            if (referer != null) {
                request.header("Referer", uri(referer).toString());
            }
            return send(path, request);
        }

        /**
         * Posts an action to "async" from the page of the portal, as the page's script does: the
         * Referer names the portal, the form holds the action's fields and the CSRF token of the page.
         */
        public HttpResponse<String> action(String portal, String page, String... fields)
                throws IOException, InterruptedException {
            String[] all = new String[fields.length + 2];
            all[0] = "_csrf";
            all[1] = csrfToken(page);
            System.arraycopy(fields, 0, all, 2, fields.length);
            return send("async", form(all)
                    .header("Referer", uri("main.htm?vp=" + URLEncoder.encode(portal, StandardCharsets.UTF_8)).toString()));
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

        /** Signs in as login does, failed logins of other tests forgiven first (no captcha is asked). */
        public HttpResponse<String> signIn(String login, String password) throws IOException, InterruptedException {
            prison.free(login);
            return login(login, password);
        }

        /** A form of the fields (name, value, ...), URL-encoded, to send to a path. */
        public HttpRequest.Builder form(String... fields) {
            StringJoiner body = new StringJoiner("&");
            for (int i = 0; i < fields.length; i += 2) {
                body.add(URLEncoder.encode(fields[i], StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return HttpRequest.newBuilder().header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()));
        }

        /**
         * A multipart form of the fields (name, value, ...) and the file of the type in the field
         * fileField under the name fileName (no file when it is null), to send to a path.
         */
        public HttpRequest.Builder multipart(String fileField, String fileName, String type, byte[] file,
                                             String... fields) {
            String boundary = UUID.randomUUID().toString();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < fields.length; i += 2) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                        + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (file != null) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                        + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + type + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                body.writeBytes(file);
                body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return HttpRequest.newBuilder().header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
        }

        /** Sends a request the test builds (a multipart or JSON body, headers) to the path. */
        public HttpResponse<String> send(String path, HttpRequest.Builder request)
                throws IOException, InterruptedException {
            return client.send(request.uri(uri(path)).build(), HttpResponse.BodyHandlers.ofString());
        }

        public URI uri(String path) {
            return URI.create("http://localhost:" + port + "/epadmin/" + path);
        }
    }

    protected static String csrfToken(String page) {
        Matcher matcher = CSRF.matcher(page);
        assertTrue(matcher.find(), "the page has no CSRF token");
        return matcher.group(1);
    }
}
