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
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.tools.MercuryTools;
import org.eclipse.jetty.server.session.SessionHandler;
import org.json.JSONObject;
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
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Base of the tests that use the portal as guests whom the access point sends to the "default"
 * portal (SSID Cyberix-Guest), each with a MAC of its own and its session (its own {@link Guest},
 * in place of GuestTest's): the settings as an operator sets them (undone after each test); what
 * the notification gateway stand-in sent (its outbox) and receives (its inbox).
 */
abstract class GuestFlowTest extends GuestTest {

    private static final AtomicInteger MACS = new AtomicInteger();

    @Autowired
    private ServletWebServerApplicationContext context;

    /**
     * Saves module settings as the admin does: of the "default" portal, or global ones. They are
     * put back as they were after the test.
     */
    void configure(Values.Mutable values) {
        setProperties(values, values.getModule().isGlobal() ? null : portal.getId());
    }

    /** Sets one setting of a module, as {@link #configure(Values.Mutable)} does. */
    protected <T> void configure(Module module, Property<T> property, T value) {
        configure(settings(module).set(property, value));
    }

    /** Links the Mercury tariffs to the "default" portal, after its own; unlinked after the test. */
    void linkTariffs(String... codes) {
        List<TariffLink> links = new ArrayList<>(database.getTariffLinks().getLinks(portal.getId()));
        for (String code : codes) {
            links.add(new TariffLink(code, code));
        }
        linkTariffs(links.toArray(new TariffLink[0]));
    }

    static Values.Mutable settings(Module module) {
        return Values.create(module).toMutable();
    }

    /** The Mercury attribute of the user as Mercury has it now, or null. */
    MercuryAttribute mercuryAttribute(String login, String name) throws CyberixException {
        mercury.invalidateUser(login, DOMAIN);
        MercuryUser user = mercury.retrieveUser(login, DOMAIN);
        MercuryAttribute common = MercuryTools.findAttribute(name, user.getCommonAttrs());
        return common != null ? common : MercuryTools.findAttribute(name, user.getReplyAttrs());
    }

    /** The last SMS, call or e-mail that the gateway stand-in sent to the phone or address. */
    protected static JSONObject lastSent(String to) throws IOException {
        List<JSONObject> sent = sentTo(to);
        if (sent.isEmpty()) {
            throw new AssertionError("The gateway sent nothing to " + to);
        }
        return sent.get(sent.size() - 1);
    }

    /** An incoming call or SMS as the gateway stand-in receives it, e.g. "CALL +79001234567". */
    protected static void receive(String event) throws IOException {
        Path inbox = Paths.get(System.getProperty("stubs.ngw.inbox"));
        Files.writeString(inbox, event + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** A new guest whom the access point has not signed in. */
    protected Guest guest() {
        return new Guest(String.format("a8:5b:78:00:09:%02x", MACS.incrementAndGet()), "not-auth");
    }

    /** A guest's browser behind the access point: its headers, and the portal's session cookie. */
    protected final class Guest {
        final HttpHeaders headers = new HttpHeaders();
        final String mac;
        String login;
        private String cookie;

        Guest(String mac, String state) {
            this.mac = mac;
            headers.addAll(apHeaders(mac, state));
        }

        /** GET of a portal path ("/login?...") or of a redirect the portal answered ("/cyberix_portal/..."). */
        public ResponseEntity<String> get(String path) {
            return send(HttpMethod.GET, path, null);
        }

        ResponseEntity<String> post(String path, Map<String, String> form) {
            MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
            form.forEach(body::add);
            return send(HttpMethod.POST, path, body);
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
            HttpHeaders requestHeaders = new HttpHeaders();
            requestHeaders.addAll(headers);
            if (cookie != null) {
                requestHeaders.set(HttpHeaders.COOKIE, cookie);
            }
            if (form != null) {
                requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            }
            URI uri = URI.create(url(portalPath(path)));
            ResponseEntity<String> response = http.exchange(new RequestEntity<>(form, requestHeaders, method, uri), String.class);
            response.getHeaders().getOrEmpty(HttpHeaders.SET_COOKIE).stream()
                    .filter(value -> value.startsWith("JSESSIONID=")).findFirst()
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

        /** The start page, then a demo code for the phone +7 {@code phone}, then the login with it. */
        Guest signIn(String phone) {
            get("/index");
            JSONObject registered = new JSONObject(post("/register",
                    Map.of("authType", "demo", "login", phone, "phonePrefix", "7")).getBody());
            String password = UriComponentsBuilder.fromUriString(registered.getString("redirect")).build()
                    .getQueryParams().getFirst("password");
            login = "7" + phone;
            assertThat(post("/authentication", Map.of("login", login, "password", password)).getBody())
                    .contains("\"success\":true");
            // The AP names the signed-in client from now on.
            headers.set("X-Cyberix-CP-Client-Login", login);
            return this;
        }
    }
}
