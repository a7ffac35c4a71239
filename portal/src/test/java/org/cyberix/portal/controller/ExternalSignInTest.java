/*
 * Tests the three external sign-in modules end to end against a test HTTP server. The portal
 * redirects to the service; the test signs in there by appending login and password to that URL
 * and then replays the service's redirect back on the portal. The portal registers the person in
 * Mercury and sends them to /poll. switchOn points each module at the test server through system
 * properties and enables it. The failure tests read the hint query parameter of the redirect to
 * /index, and each test uses a MAC of its own so their sessions and registrations stay apart.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.spec.RSAKeyGenParameterSpec;

import org.cyberix.portal.app.util.EsiaRequestSigner;
import org.cyberix.portal.auth.alfaid.client.AlfaIdClientFactory;
import org.cyberix.portal.auth.sberid.client.SberIdClientFactory;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.values.AlfaIdEnvironment;
import org.cyberix.portal.core.property.values.EsiaEnvironment;
import org.cyberix.portal.core.property.values.SberIdEnvironment;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.tools.MercuryTools;
import org.cyberix.portal.web.commons.MessageService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * ESIA, Alfa ID and Sber ID: the guest is sent to the sign-in service (the stand-in), signs in
 * there and comes back with a code, which the portal exchanges for the person's data; it registers
 * and authenticates the guest and sends them on to the poll.
 */
class ExternalSignInTest extends SignInTest {

    /**
     * The three beans are handed to configure together with their modules' settings.
     */
    @Autowired
    private EsiaRequestSigner esiaSigner;

    @Autowired
    private AlfaIdClientFactory alfaIdClients;

    @Autowired
    private SberIdClientFactory sberIdClients;

    @BeforeEach
    void switchOn() throws Exception {
        // These system properties point the TEST environments of the three modules at the test
        // server's URL and port.
        System.setProperty("cyberix.esia.test.url", standInUrl() + "/esia");
        System.setProperty("cyberix.alfaid.test.redirect.host", "localhost:" + standIn.port());
        System.setProperty("cyberix.alfaid.test.api.url", standInUrl());
        System.setProperty("cyberix.sberid.test.auth.uri", "//localhost:" + standIn.port() + "/sberid/authorize");
        System.setProperty("cyberix.sberid.test.api.url", standInUrl() + "/sberid/");
        // One RSA key container, 2048 bits with exponent F4 and SHA256withRSA, is shared by the
        // Alfa ID and Sber ID clients; ESIA is given its own esiaContainer.
        byte[] clientContainer = container("RSA", new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4),
                "SHA256withRSA", null);
        configure(Module.ESIA, esiaSigner, values -> values
                .set(EsiaProperties.ENABLED, true)
                .set(EsiaProperties.ENVIRONMENT, EsiaEnvironment.TEST)
                .set(EsiaProperties.CLIENT_ID, "CYBERIX-PORTAL")
                .set(EsiaProperties.SCOPES, "openid fullname mobile")
                .set(EsiaProperties.KEY_CONTAINER, esiaContainer)
                .set(EsiaProperties.KEY_PASSWORD, CONTAINER_PASSWORD));
        configure(Module.ALFA_ID, alfaIdClients, values -> values
                .set(AlfaIdProperties.ENABLED, true)
                .set(AlfaIdProperties.ENVIRONMENT, AlfaIdEnvironment.TEST)
                .set(AlfaIdProperties.CLIENT_ID, "cyberix-alfa")
                .set(AlfaIdProperties.CLIENT_SECRET, "alfa-secret")
                .set(AlfaIdProperties.SCOPES, "openid profile phone")
                .set(AlfaIdProperties.CONTAINER_CERTIFICATE, clientContainer)
                .set(AlfaIdProperties.CONTAINER_PASSWORD, CONTAINER_PASSWORD));
        configure(Module.SBER_ID, sberIdClients, values -> values
                .set(SberIdProperties.ENABLED, true)
                .set(SberIdProperties.ENVIRONMENT, SberIdEnvironment.TEST)
                .set(SberIdProperties.CLIENT_ID, "cyberix-sber")
                .set(SberIdProperties.CLIENT_SECRET, "sber-secret")
                .set(SberIdProperties.SCOPES, "openid mobile profile")
                .set(SberIdProperties.CONTAINER_CERTIFICATE, clientContainer)
                .set(SberIdProperties.CONTAINER_PASSWORD, CONTAINER_PASSWORD));
    }

    /**
     * This method has no JUnit annotation, so it does not run after each test; only
     * switchedOffOrUnsignedServicesShowTheErrorPage calls it.
     */
    void switchOff() {
        configure(Module.ESIA, esiaSigner, values -> values.set(EsiaProperties.ENABLED, false));
        configure(Module.ALFA_ID, alfaIdClients, values -> values.set(AlfaIdProperties.ENABLED, false));
        configure(Module.SBER_ID, sberIdClients, values -> values.set(SberIdProperties.ENABLED, false));
    }

    @Test
    void esiaSignInWithSignedRequestsRegistersThePersonAndGoesToThePoll() throws CyberixException {
        Guest guest = new Guest("a8:5b:78:10:00:01");

        // servicePath makes signIn check that the portal redirected to this service's
        // authorization endpoint before the credentials are sent.
        ResponseEntity<String> back = signIn(guest, "/esia-redirect", "/esia/aas/oauth2/ac?", "esia-user", "esia-pass");

        assertThat(back.getHeaders().getLocation()).hasPath("/cyberix_portal/poll");
        // The subscriber is read back from Mercury under the login and domain the portal
        // registered, to check which attributes it stored from the service's data.
        MercuryUser user = mercury.retrieveUser("esia_1000001", "city.region.root");
        assertThat(MercuryTools.findAttribute("Operator-Name", user.getCommonAttrs()).getValue()).isEqualTo("Ivan Sergeevich");
        assertThat(MercuryTools.findAttribute("Operator-Phone", user.getCommonAttrs()).getValue()).isEqualTo("79001234567");
    }

    @Test
    void esiaFailuresGoBackToTheIndexWithTheirHints() {
        Guest guest = new Guest("a8:5b:78:10:00:02");
        // The person refuses at ESIA; the start page tells them so.
        ResponseEntity<String> refused = guest.get(returnPath(guest.get(standInLocation(guest.get("/esia-redirect")) + "&deny=1")));
        assertThat(hint(refused)).isEqualTo(MessageService.getMessage("esia.access.denied"));
        // Following that redirect shows the same message in the start page's hint paragraph, so
        // the text survives the round trip through the URL.
        assertThat(guest.get(location(refused)).getBody())
                .contains("<p id=\"hint\">" + MessageService.getMessage("esia.access.denied") + "</p>");
        // An account ESIA has not confirmed.
        assertThat(hint(signIn(guest, "/esia-redirect", "/esia/aas/oauth2/ac?", "esia-untrusted", "esia-pass")))
                .isEqualTo(MessageService.getMessage("esia.not.trusted"));
        // A return this session did not start.
        assertThat(hint(guest.get("/esia-auth?code=any&state=other"))).isEqualTo(MessageService.getMessage("esia.error"));
    }

    @Test
    void alfaIdSignInRegistersTheUserAndGoesToThePoll() throws CyberixException {
        Guest guest = new Guest("a8:5b:78:10:00:03");

        ResponseEntity<String> back = signIn(guest, "/alfa-redirect", "/oidc/authorize?", "alfa-user", "alfa-pass");

        assertThat(back.getHeaders().getLocation()).hasPath("/cyberix_portal/poll");
        MercuryUser user = mercury.retrieveUser("alfaId_a1f4-0001", "city.region.root");
        assertThat(MercuryTools.findAttribute("Operator-Name", user.getCommonAttrs()).getValue()).isEqualTo("Oleg Petrovich");
        assertThat(MercuryTools.findAttribute("Operator-Phone", user.getCommonAttrs()).getValue()).isEqualTo("79001230001");
    }

    @Test
    void sberIdSignInRegistersTheUserAndGoesToThePoll() throws CyberixException {
        Guest guest = new Guest("a8:5b:78:10:00:04");

        ResponseEntity<String> back = signIn(guest, "/sber-redirect", "/sberid/authorize?", "sber-user", "sber-pass");

        assertThat(back.getHeaders().getLocation()).hasPath("/cyberix_portal/poll");
        MercuryUser user = mercury.retrieveUser("sberId_5be7-0001", "city.region.root");
        assertThat(MercuryTools.findAttribute("Operator-Family", user.getCommonAttrs()).getValue()).isEqualTo("Volkova");
    }

    @Test
    void alfaIdAndSberIdFailuresGoBackToTheIndexWithTheirHints() {
        Guest guest = new Guest("a8:5b:78:10:00:05");
        // The user refuses at the service.
        assertThat(hint(guest.get(returnPath(guest.get(standInLocation(guest.get("/alfa-redirect")) + "&deny=1")))))
                .isEqualTo(MessageService.getMessage("alfaid.error"));
        assertThat(hint(guest.get(returnPath(guest.get(standInLocation(guest.get("/sber-redirect")) + "&deny=1")))))
                .isEqualTo(MessageService.getMessage("sberid.error"));
        // A state other than the one this session was sent with.
        guest.get("/alfa-redirect");
        // The redirect just before gives the session a state of its own, so this return differs
        // only by its state.
        assertThat(hint(guest.get("/alfa-return?code=any&state=other"))).isEqualTo(MessageService.getMessage("alfaid.error"));
        guest.get("/sber-redirect");
        assertThat(hint(guest.get("/sber-id-return?code=any&state=other"))).isEqualTo(MessageService.getMessage("sberid.error"));
    }

    @Test
    void switchedOffOrUnsignedServicesShowTheErrorPage() {
        Guest guest = new Guest("a8:5b:78:10:00:06");
        // With its key container cleared, ESIA stays enabled but cannot sign its request, so the
        // start path shows the signature error page instead of redirecting.
        configure(Module.ESIA, esiaSigner, values -> values.set(EsiaProperties.KEY_CONTAINER, null));
        assertThat(guest.get("/esia-redirect").getBody()).contains("Error 1801 (ESIA_SIGNATURE_ERROR)");

        switchOff();
        // Once the modules are disabled, each start path answers 403 with a page that names 404,
        // and the ESIA return path answers the 403 page.
        for (String path : new String[] {"/esia-redirect", "/alfa-redirect", "/sber-redirect"}) {
            ResponseEntity<String> response = guest.get(path);
            assertThat(response.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
            assertThat(response.getBody()).contains("Error 404 (NOT_FOUND)");
        }
        assertThat(guest.get("/esia-auth?code=any&state=any").getBody()).contains("Error 403 (FORBIDDEN)");
    }

    /**
     * Starts the sign-in at the portal, signs in at the stand-in and brings its code back to the
     * portal.
     */
    private ResponseEntity<String> signIn(Guest guest, String redirectPath, String servicePath, String login, String password) {
        // redirectPath must answer 302, and servicePath ends in "?" so the credentials can be
        // appended with "&".
        ResponseEntity<String> redirect = guest.get(redirectPath);
        assertThat(redirect.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        String service = standInLocation(redirect);
        assertThat(service).startsWith(standInUrl() + servicePath);
        // Two hops: the service answers the credentials with a redirect to the portal, and its
        // path and query are then requested by the same guest, so the portal sees that guest's
        // session cookie.
        return guest.get(returnPath(guest.get(service + "&login=" + login + "&password=" + password)));
    }

    /** Where the portal sends the browser; the sign-in services are asked for over https. */
    private static String standInLocation(ResponseEntity<String> redirect) {
        return redirect.getHeaders().getLocation().toString().replaceFirst("^https:", "http:");
    }

    /** The portal path and query the service sends the browser back to. */
    private static String returnPath(ResponseEntity<String> serviceRedirect) {
        String location = serviceRedirect.getHeaders().getLocation().toString();
        return location.substring(location.indexOf("/cyberix_portal") + "/cyberix_portal".length());
    }

    private static String hint(ResponseEntity<String> redirect) {
        // Every failure has to land on /index, and the hint is decoded as UTF-8 so it can be
        // compared with MessageService's text.
        assertThat(redirect.getHeaders().getLocation()).hasPath("/cyberix_portal/index");
        String hint = UriComponentsBuilder.fromUri(redirect.getHeaders().getLocation()).build().getQueryParams().getFirst("hint");
        return URLDecoder.decode(hint, StandardCharsets.UTF_8);
    }
}
