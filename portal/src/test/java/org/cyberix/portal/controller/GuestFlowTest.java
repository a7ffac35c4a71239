package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.cyberix.portal.PortalTest;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.tools.MercuryTools;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Base of the tests that use the portal as a guest whom an access point sends to it (SSID
 * Cyberix-Guest, the "default" portal): each guest has its own MAC and session, and signs in the
 * way the start page offers it, with a demo code.
 */
abstract class GuestFlowTest extends PortalTest {

    static final String DOMAIN = "city.region.root";

    @Autowired
    protected PortalDatabase database;

    @Autowired
    protected MercuryService mercury;

    @Autowired
    private NbiPool nbiPool;

    private final Deque<Values> changedSettings = new ArrayDeque<>();

    private List<TariffLink> tariffLinks;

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
    }

    /**
     * Saves module settings as the admin does: of the "default" portal, or global ones. They are
     * put back as they were after the test.
     */
    void configure(Values.Mutable values) {
        Integer portalId = portalIdOf(values.getModule());
        Values before = database.getProperties().getProperties(values.getModule(), portalId);
        Values.Mutable previous = Values.create(values.getModule()).toMutable();
        values.getValues().keySet().forEach(name -> previous.getValues().put(name, before.getValues().get(name)));
        changedSettings.push(previous);
        database.getProperties().setProperties(values, portalId);
    }

    /** Links the Mercury tariffs to the "default" portal, after its own; unlinked after the test. */
    void linkTariffs(String... codes) {
        tariffLinks = database.getTariffLinks().getLinks(defaultPortalId());
        List<TariffLink> links = new ArrayList<>(tariffLinks);
        for (String code : codes) {
            links.add(new TariffLink(code, code));
        }
        database.getTariffLinks().setLinks(defaultPortalId(), links);
    }

    @AfterEach
    void restoreSettings() {
        while (!changedSettings.isEmpty()) {
            Values previous = changedSettings.pop();
            database.getProperties().setProperties(previous, portalIdOf(previous.getModule()));
        }
        if (tariffLinks != null) {
            database.getTariffLinks().setLinks(defaultPortalId(), tariffLinks);
        }
    }

    static Values.Mutable settings(Module module) {
        return Values.create(module).toMutable();
    }

    int defaultPortalId() {
        return database.getPortals().findByName("default").getId();
    }

    private Integer portalIdOf(Module module) {
        return module.isGlobal() ? null : defaultPortalId();
    }

    /** The Mercury attribute of the user as Mercury has it now, or null. */
    MercuryAttribute mercuryAttribute(String login, String name) throws CyberixException {
        mercury.invalidateUser(login, DOMAIN);
        MercuryUser user = mercury.retrieveUser(login, DOMAIN);
        MercuryAttribute common = MercuryTools.findAttribute(name, user.getCommonAttrs());
        return common != null ? common : MercuryTools.findAttribute(name, user.getReplyAttrs());
    }

    /** A guest of the access point, with the client MAC and the AP's state of the client. */
    class Guest {
        final TestRestTemplate browser = new TestRestTemplate(TestRestTemplate.HttpClientOption.ENABLE_COOKIES);
        final HttpHeaders headers = new HttpHeaders();
        final String mac;
        String login;

        Guest(String mac, String state) {
            this.mac = mac;
            headers.set("X-Cyberix-CP-SSID", "Cyberix-Guest");
            headers.set("X-Cyberix-CP-Domain", DOMAIN);
            headers.set("X-Cyberix-CP-Name", "default");
            headers.set("X-Cyberix-CP-Client-MAC", mac);
            headers.set("X-Cyberix-CP-Client-IP", "10.0.0.15");
            headers.set("X-Cyberix-CP-AP-MAC", "e0:d9:e3:00:00:01");
            headers.set("X-Cyberix-CP-State", state);
            headers.set("X-Cyberix-CP-AP-Location", "ap1." + DOMAIN);
            headers.set("X-Cyberix-NAS-IP", "127.0.0.1");
        }

        ResponseEntity<String> get(String path) {
            return browser.exchange(URI.create(url(path)), HttpMethod.GET, new HttpEntity<>(headers), String.class);
        }

        ResponseEntity<String> post(String path, Map<String, String> form) {
            HttpHeaders formHeaders = new HttpHeaders();
            formHeaders.addAll(headers);
            formHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
            MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
            form.forEach(body::add);
            return browser.exchange(URI.create(url(path)), HttpMethod.POST, new HttpEntity<>(body, formHeaders), String.class);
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
