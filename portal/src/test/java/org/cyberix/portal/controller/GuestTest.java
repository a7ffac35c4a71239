package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.cyberix.portal.PortalTest;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.object.BrasSessionDescriptor;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.service.PcrfService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.client.TestRestTemplate.HttpClientOption;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Base of the guest tests: the NBI login of the stand-in's service user, as an operator sets it,
 * and settings and tariff links for one test only. Its own tests are of a guest's visit after
 * signing in. The guests come through the "default" portal, which the NBI stand-in links to the
 * SSID Cyberix-Guest, each with a browser of its own that keeps the portal's session cookie. Each
 * guest is a new Mercury subscriber with its own MAC, signed in the way the portal's login does it.
 */
abstract class GuestTest extends PortalTest {

    static final String SSID = "Cyberix-Guest";
    static final String DOMAIN = "city.region.root";
    static final String PASSWORD = "4321";
    /** The BRAS session of stubs/pcrf.json that the BRAS sends a new guest with. */
    static final String BRAS_SESSION = "bras-session-1";
    static final String BRAS_NAS_IP = "10.0.0.1";
    static final String BRAS_VRF = "guest";
    /** The attributes a registration gives a new subscriber, until a tariff is applied. */
    static final MercuryAttribute[] REGISTERED = {
            new MercuryAttribute("Cyberix-User-Deactivated", "==", "true"),
            new MercuryAttribute("Cyberix-Hotspot-Inactive", "=", "true"),
            new MercuryAttribute("Cyberix-Hotspot-Not-Payed", "=", "true")};

    private static final AtomicInteger numbers = new AtomicInteger(1000);

    @Autowired
    protected PortalDatabase database;

    @Autowired
    protected MercuryService mercury;

    @Autowired
    protected PcrfService pcrf;

    @Autowired
    protected UserAuthenticator authenticator;

    @Autowired
    private NbiPool nbiPool;

    protected Portal portal;

    private final Deque<Restore> restores = new ArrayDeque<>();

    /**
     * As an operator sets it in the admin: the NBI login of the stand-in's service user.
     */
    @BeforeEach
    void signInToNbi() {
        PropertiesDao properties = database.getProperties();
        properties.setProperties(properties.getProperties(Module.NBI).toMutable()
                .set(NbiProperties.LOGIN, "softwlc_service")
                .set(NbiProperties.PASSWORD, "softwlc_service"), null);
        nbiPool.reconfigure();
        portal = database.getPortals().findByName("default");
    }

    /** A guest an access point sends, as a new subscriber of Mercury with the given tariff and attributes. */
    protected Guest apGuest(String tariff, MercuryAttribute... attributes) throws CyberixException {
        Guest guest = new Guest(Router.ACCESS_POINT, tariff, attributes);
        guest.headers.addAll(apHeaders(guest.mac, "not-auth"));
        guest.headers.set("X-Cyberix-CP-AP-IP-Alias", "10.0.0.1");
        return guest;
    }

    /**
     * The headers of an access point that sends the guest with the MAC, in the given state, from
     * the SSID Cyberix-Guest.
     */
    static HttpHeaders apHeaders(String mac, String state) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("X-Cyberix-CP-SSID", SSID);
        headers.set("X-Cyberix-CP-Domain", DOMAIN);
        headers.set("X-Cyberix-CP-Name", "default");
        headers.set("X-Cyberix-CP-Client-MAC", mac);
        headers.set("X-Cyberix-CP-Client-IP", "10.0.0.15");
        headers.set("X-Cyberix-CP-AP-MAC", "e0:d9:e3:00:00:01");
        headers.set("X-Cyberix-CP-State", state);
        headers.set("X-Cyberix-CP-AP-Location", "ap1." + DOMAIN);
        headers.set("X-Cyberix-NAS-IP", "127.0.0.1");
        return headers;
    }

    /**
     * A guest the BRAS sends to the start page with its session, as a new subscriber of Mercury;
     * the BRAS is switched on as the admin does it. After the test the session is unauthorized again.
     */
    protected Guest brasGuest(String tariff, MercuryAttribute... attributes) throws CyberixException {
        setProperty(Module.BRAS, null, BrasProperties.ENABLED, true);
        restores.push(() -> {
            pcrf.disconnectAccount(BRAS_SESSION, BRAS_VRF, BRAS_NAS_IP, false, null, null);
            pcrf.removeSession(brasSession());
        });
        Guest guest = new Guest(Router.BRAS, tariff, attributes);
        assertThat(guest.get("/index?router=bras&sessionId=" + BRAS_SESSION + "&nasIp=" + BRAS_NAS_IP + "&vrf="
                + BRAS_VRF + "&clientIp=10.0.0.20&clientMac=" + guest.mac + "&L2loc=" + SSID).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        return guest;
    }

    /** A guest's browser with the session its router opens at the portal. */
    protected class Guest {
        final String login;
        final String mac;
        final Router router;
        final HttpHeaders headers = new HttpHeaders();
        private final TestRestTemplate browser = new TestRestTemplate(HttpClientOption.ENABLE_COOKIES);

        Guest(Router router, String tariff, MercuryAttribute... attributes) throws CyberixException {
            int number = numbers.incrementAndGet();
            this.router = router;
            this.login = "7900111" + number;
            this.mac = String.format("02:00:00:00:%02x:%02x", number / 256, number % 256);
            List<MercuryAttribute> attrs = new ArrayList<>(Arrays.asList(
                    new MercuryAttribute("User-Name", ":=", login),
                    new MercuryAttribute("Cleartext-Password", ":=", PASSWORD),
                    new MercuryAttribute("Operator-Phone", "=", login),
                    new MercuryAttribute("Cyberix-User-Category", "=", router == Router.BRAS ? "pcrf" : "hotspot")));
            attrs.addAll(Arrays.asList(attributes));
            mercury.createUser(login, DOMAIN, tariff, attrs);
        }

        /** Signs the guest in as the portal's login does (for an access point also registering the MAC). */
        Guest signIn() throws CyberixException {
            authenticator.authenticate(login, PASSWORD, key(), router, null);
            return this;
        }

        HotspotKey key() {
            return new HotspotKey(mac, "default", new NameDomain(SSID, DOMAIN));
        }

        ResponseEntity<String> get(String path) {
            return browser.exchange(url(path), HttpMethod.GET, new HttpEntity<>(headers), String.class);
        }

        ResponseEntity<String> post(String path, String name, String value) {
            LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
            form.add(name, value);
            return browser.exchange(url(path), HttpMethod.POST, new HttpEntity<>(form, headers), String.class);
        }
    }

    /**
     * Sets a setting as the admin does, for this test only (global if portalId is null). A group of
     * settings the module did not have is removed again, as its absence counts for some modules.
     */
    protected <T> void setProperty(Module module, Integer portalId, Property<T> property, T value) {
        setProperties(Values.create(module).toMutable().set(property, value), portalId);
    }

    /** Sets settings of a module as the admin does, for this test only, as {@link #setProperty} does. */
    protected void setProperties(Values values, Integer portalId) {
        PropertiesDao properties = database.getProperties();
        Module module = values.getModule();
        boolean hadGroup = properties.getGroup(module, portalId) != null;
        Values before = properties.getProperties(module, portalId);
        Values.Mutable old = Values.create(module).toMutable();
        values.getValues().keySet().forEach(name -> old.getValues().put(name, before.getValues().get(name)));
        properties.setProperties(values, portalId);
        restores.push(() -> {
            if (hadGroup) {
                properties.setProperties(old, portalId);
                return;
            }
            removeSettingsGroup(module, portalId);
        });
    }

    /** Links the tariffs to the portal as the admin does, for this test only. */
    protected void linkTariffs(TariffLink... links) {
        TariffLinksDao tariffLinks = database.getTariffLinks();
        List<TariffLink> old = tariffLinks.getLinks(portal.getId());
        tariffLinks.setLinks(portal.getId(), Arrays.asList(links));
        restores.push(() -> tariffLinks.setLinks(portal.getId(), old));
    }

    static TariffLink link(String code, String predicate) {
        TariffLink link = new TariffLink(code, code);
        link.setPredicate(predicate);
        return link;
    }

    /** Runs the action after the test, after undoing the changes made after this call. */
    protected void afterTest(Restore action) {
        restores.push(action);
    }

    @AfterEach
    void restore() throws Exception {
        while (!restores.isEmpty()) {
            restores.pop().run();
        }
    }

    /** An action that undoes a change of a test. */
    interface Restore {
        void run() throws Exception;
    }

    static BrasSessionDescriptor brasSession() {
        return new BrasSessionDescriptor(BRAS_SESSION, BRAS_NAS_IP, BRAS_VRF);
    }

    /**
     * The place a redirect sends the browser to, relative to the portal (without the session id
     * the first answer to a browser adds).
     */
    static String location(ResponseEntity<?> response) {
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        return portalPath(response.getHeaders().getLocation().toString()).replaceFirst(";jsessionid=[^?]*", "");
    }
}
