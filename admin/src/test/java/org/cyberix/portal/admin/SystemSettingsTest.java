package org.cyberix.portal.admin;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.TestInstance;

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
        private final Browser browser = browser();
        private final String main;
        private final String csrf;

        Session(String login, String password) throws IOException, InterruptedException {
            browser.signIn(login, password);
            main = browser.get("main.htm").body();
            csrf = csrfToken(main);
        }

        /** The page as a browser asks for it: HTML first (so an error is answered with its page). */
        public HttpResponse<String> get(String path) throws IOException, InterruptedException {
            return browser.send(path, HttpRequest.newBuilder().header("Accept", "text/html,*/*;q=0.8"));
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
            return browser.send(path, fromScreen(browser.form(withAction(action, fields))));
        }

        /** Posts the action as a multipart form with one file (none when file is null). */
        public Answer upload(String action, String fileField, byte[] file, String... fields)
                throws IOException, InterruptedException {
            HttpResponse<String> response = browser.send("async", fromScreen(browser.multipart(fileField, "key.p12",
                    "application/octet-stream", file, withAction(action, fields))));
            return new Answer(response.statusCode(), new JSONObject(response.body()));
        }

        @Override
        public void close() throws IOException, InterruptedException {
            assertEquals(302, browser.post("logout", main).statusCode());
        }

        private HttpRequest.Builder fromScreen(HttpRequest.Builder request) {
            return request.header("Referer", browser.uri("main.htm?menu=system").toString())
                    .header("X-CSRF-TOKEN", csrf);
        }
    }

    private static String[] withAction(String action, String... fields) {
        return Stream.concat(Stream.of("action", action), Stream.of(fields)).toArray(String[]::new);
    }
}
