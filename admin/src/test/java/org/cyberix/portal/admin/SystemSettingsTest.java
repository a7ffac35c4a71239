package org.cyberix.portal.admin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.cyberix.portal.admin.components.prison.Prison;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The system settings screens and actions as an operator uses them: a signed-in session that
 * posts the actions to {@code async} as the screens' script does (Referer of the screen, CSRF
 * header), the running portal that notes what PortalService sends and whether the token is the
 * stored one-off service token, and the events the logging stand-in writes.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class SystemSettingsTest extends AdminProgramTest {

    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");

    /** A call the running portal received: its path, its "cache" field, whether its token was the stored one. */
    record PortalCall(String path, String cache, boolean tokenValid) {

        /** The call as the running portal recorded it: "path form", the token "stored" if it was. */
        static PortalCall of(String call) {
            String[] pathAndForm = call.split(" ", 2);
            Map<String, String> form = Stream.of(pathAndForm[1].split("&"))
                    .map(field -> field.split("=", 2))
                    .collect(Collectors.toMap(pair -> pair[0],
                            pair -> URLDecoder.decode(pair.length > 1 ? pair[1] : "", StandardCharsets.UTF_8)));
            return new PortalCall(pathAndForm[0], form.get("cache"), "stored".equals(form.get("token")));
        }
    }

    /** The answer of an action: HTTP status and JSON body. */
    record Answer(int status, JSONObject json) {
    }

    @Autowired
    private Prison prison;

    private final List<String> logged = new CopyOnWriteArrayList<>();
    private AbstractAppender logServiceEvents;

    @BeforeAll
    void startLogCapture() {
        logServiceEvents = new AbstractAppender("LogServiceEvents", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                logged.add(event.getMessage().getFormattedMessage());
            }
        };
        logServiceEvents.start();
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getLoggerConfig("LogServiceClient").addAppender(logServiceEvents, Level.INFO, null);
        context.updateLoggers();
    }

    @AfterAll
    void stopLogCapture() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        context.getConfiguration().getLoggerConfig("LogServiceClient").removeAppender(logServiceEvents.getName());
        context.updateLoggers();
    }

    /** The settings point PortalService at the running portal. */
    @BeforeEach
    void pointAtPortal() throws IOException, InterruptedException {
        RunningPortal.start(database);
        logged.clear();
    }

    /** No call of a test is still on its way to the portal when the next test begins. */
    @AfterEach
    void awaitPortalCalls() throws InterruptedException {
        portalCalls();
    }

    protected int portalPort() {
        return RunningPortal.port();
    }

    protected PropertiesDao properties() {
        return database.getProperties();
    }

    /**
     * The calls the portal received for the last action: once the stored service token is cleared
     * again, every call PortalService made is answered.
     */
    protected List<PortalCall> portalCalls() throws InterruptedException {
        return RunningPortal.calls(database).stream().map(PortalCall::of).collect(Collectors.toList());
    }

    protected static PortalCall reconfigure(String module) {
        return new PortalCall("/cyberix_portal/service/module/reconfigure/" + module, "PropertiesDao", true);
    }

    protected static PortalCall clearCache(String cache) {
        return new PortalCall("/cyberix_portal/service/database/cache/clear", cache, true);
    }

    /** Asserts that the logging stand-in got an event holding all the parts. */
    protected void assertLogged(String... parts) {
        assertTrue(logged.stream().anyMatch(event -> Stream.of(parts).allMatch(event::contains)),
                () -> "no event with " + List.of(parts) + " in " + logged);
    }

    protected Session signIn(String login, String password) throws IOException, InterruptedException {
        return new Session(login, password);
    }

    /** An operator signed in through the login form, with the CSRF token of its session. */
    protected class Session implements AutoCloseable {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        private final String csrf;

        Session(String login, String password) throws IOException, InterruptedException {
            // Failed logins of other tests may have left this login needing a captcha.
            prison.free(login);
            send(HttpRequest.newBuilder(uri("auth")).header("Content-Type", "application/x-www-form-urlencoded")
                    .POST(form("login", login, "password", password, "_csrf", token(get("login.htm").body()))));
            csrf = token(get("main.htm").body());
        }

        public HttpResponse<String> get(String path) throws IOException, InterruptedException {
            return send(HttpRequest.newBuilder(uri(path)).GET());
        }

        /** The settings screen of the menu item, as the main shell shows it. */
        public HttpResponse<String> screen(String menu) throws IOException, InterruptedException {
            return get("main.htm?menu=" + menu);
        }

        /** Posts the action with its fields to async, as the screen's script does. */
        public Answer post(String action, String... fields) throws IOException, InterruptedException {
            HttpResponse<String> response = submit("async", action, fields);
            return new Answer(response.statusCode(), new JSONObject(response.body()));
        }

        /** Posts the action with its fields to the path (async or admin) from the system settings screen. */
        public HttpResponse<String> submit(String path, String action, String... fields)
                throws IOException, InterruptedException {
            String[] all = Stream.concat(Stream.of("action", action), Stream.of(fields)).toArray(String[]::new);
            return send(fromScreen(path).header("Content-Type", "application/x-www-form-urlencoded").POST(form(all)));
        }

        /** Posts the action as a multipart form with one file (none when file is null). */
        public Answer upload(String action, String fileField, byte[] file, String... fields)
                throws IOException, InterruptedException {
            String boundary = UUID.randomUUID().toString();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            String[] all = Stream.concat(Stream.of("action", action), Stream.of(fields)).toArray(String[]::new);
            for (int i = 0; i < all.length; i += 2) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + all[i]
                        + "\"\r\n\r\n" + all[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            if (file != null) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                        + "\"; filename=\"key.p12\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                body.writeBytes(file);
                body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            body.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpResponse<String> response = send(fromScreen("async")
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
            return new Answer(response.statusCode(), new JSONObject(response.body()));
        }

        @Override
        public void close() throws IOException, InterruptedException {
            HttpResponse<String> loggedOut = send(HttpRequest.newBuilder(uri("logout"))
                    .header("Content-Type", "application/x-www-form-urlencoded").POST(form("_csrf", csrf)));
            assertEquals(302, loggedOut.statusCode());
        }

        private HttpRequest.Builder fromScreen(String path) {
            return HttpRequest.newBuilder(uri(path))
                    .header("Referer", uri("main.htm?menu=system").toString())
                    .header("X-CSRF-TOKEN", csrf);
        }

        private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
        }

        private URI uri(String path) {
            return URI.create("http://localhost:" + port + "/epadmin/" + path);
        }
    }

    private static HttpRequest.BodyPublisher form(String... fields) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        return HttpRequest.BodyPublishers.ofString(body.toString());
    }

    private static String token(String page) {
        Matcher matcher = CSRF.matcher(page);
        assertTrue(matcher.find(), "the page has no CSRF token");
        return matcher.group(1);
    }
}
