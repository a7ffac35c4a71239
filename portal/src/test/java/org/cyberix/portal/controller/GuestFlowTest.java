package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.cyberix.portal.PortalTest;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.eclipse.jetty.server.session.SessionHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.embedded.jetty.JettyWebServer;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Base of the tests of the login flows: guests whom the access point sends to the "default" portal
 * (SSID Cyberix-Guest), each with a MAC of its own and its session; the NBI login and the portal
 * settings as an operator sets them (the settings are undone after each test); what the
 * notification gateway stand-in sent (its outbox) and receives (its inbox).
 */
abstract class GuestFlowTest extends PortalTest {

    private static final AtomicInteger MACS = new AtomicInteger();

    @Autowired
    protected PortalDatabase database;

    @Autowired
    private NbiPool nbiPool;

    @Autowired
    private ServletWebServerApplicationContext context;

    private final List<Values> undo = new ArrayList<>();

    @BeforeEach
    void signInToNbi() {
        PropertiesDao properties = database.getProperties();
        properties.setProperties(properties.getProperties(Module.NBI).toMutable()
                .set(NbiProperties.LOGIN, "softwlc_service")
                .set(NbiProperties.PASSWORD, "softwlc_service"), null);
        nbiPool.reconfigure();
    }

    @AfterEach
    void undoSettings() {
        for (int i = undo.size() - 1; i >= 0; i--) {
            database.getProperties().setProperties(undo.get(i), portalId());
        }
    }

    /** Sets a setting of the "default" portal's module. */
    protected <T> void configure(Module module, Property<T> property, T value) {
        PropertiesDao properties = database.getProperties();
        undo.add(Values.create(module).toMutable().set(property, properties.getProperties(module, portalId()).get(property)));
        properties.setProperties(Values.create(module).toMutable().set(property, value), portalId());
    }

    private int portalId() {
        return database.getPortals().findByName("default").getId();
    }

    /** The last SMS, call or e-mail that the gateway stand-in sent to the phone or address. */
    protected static JSONObject lastSent(String to) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.ngw.outbox")));
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject line = new JSONObject(lines.get(i));
            if (to.equals(line.optString("to"))) {
                return line;
            }
        }
        throw new AssertionError("The gateway sent nothing to " + to);
    }

    /** An incoming call or SMS as the gateway stand-in receives it, e.g. "CALL +79001234567". */
    protected static void receive(String event) throws IOException {
        Path inbox = Paths.get(System.getProperty("stubs.ngw.inbox"));
        Files.writeString(inbox, event + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    protected Guest guest() {
        return new Guest(String.format("a8:5b:78:00:09:%02x", MACS.incrementAndGet()));
    }

    /** A guest's browser behind the access point: its headers, and the portal's session cookie. */
    protected final class Guest {
        private final String mac;
        private String cookie;

        private Guest(String mac) {
            this.mac = mac;
        }

        /** GET of a portal path ("/login?...") or of a redirect the portal answered ("/cyberix_portal/..."). */
        public ResponseEntity<String> get(String path) {
            return send(HttpMethod.GET, path, null);
        }

        /** A request that answers JSON: a POST of a form (name, value, name, value, ...), or a GET without one. */
        public JSONObject json(String path, String... form) {
            MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
            for (int i = 0; i < form.length; i += 2) {
                body.add(form[i], form[i + 1]);
            }
            ResponseEntity<String> response = send(form.length == 0 ? HttpMethod.GET : HttpMethod.POST, path,
                    form.length == 0 ? null : body);
            assertThat(response.getStatusCode()).as(response.getBody()).isEqualTo(HttpStatus.OK);
            return new JSONObject(response.getBody());
        }

        public ResponseEntity<String> send(HttpMethod method, String path, MultiValueMap<String, String> form) {
            HttpHeaders headers = new HttpHeaders();
            headers.set("X-Cyberix-CP-SSID", "Cyberix-Guest");
            headers.set("X-Cyberix-CP-Domain", "city.region.root");
            headers.set("X-Cyberix-CP-Name", "default");
            headers.set("X-Cyberix-CP-Client-MAC", mac);
            headers.set("X-Cyberix-CP-Client-IP", "10.0.0.15");
            headers.set("X-Cyberix-CP-AP-MAC", "e0:d9:e3:00:00:01");
            headers.set("X-Cyberix-CP-State", "not-auth");
            headers.set("X-Cyberix-CP-AP-Location", "ap1.city.region.root");
            headers.set("X-Cyberix-NAS-IP", "127.0.0.1");
            if (cookie != null) {
                headers.set(HttpHeaders.COOKIE, cookie);
            }
            if (form != null) {
                headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            }
            URI uri = URI.create(url(path.startsWith("/cyberix_portal/") ? path.substring("/cyberix_portal".length()) : path));
            ResponseEntity<String> response = http.exchange(new RequestEntity<>(form, headers, method, uri), String.class);
            List<String> setCookies = response.getHeaders().getOrEmpty(HttpHeaders.SET_COOKIE);
            setCookies.stream().filter(value -> value.startsWith("JSESSIONID=")).findFirst()
                    .ifPresent(value -> cookie = value.split(";")[0]);
            return response;
        }

        /** An attribute of the guest's session on the server. */
        public Object sessionAttribute(String name) {
            SessionHandler sessions = ((JettyWebServer) context.getWebServer()).getServer()
                    .getChildHandlerByClass(SessionHandler.class);
            String id = sessions.getSessionIdManager().getId(cookie.substring("JSESSIONID=".length()));
            return sessions.getSession(id).getAttribute(name);
        }
    }
}
