/*
 * Checks the tariff list and use-tariff. The tariffs linked to the portal make up the list, a
 * chosen tariff is written to the guest's user record, and the redirect depends on whether the
 * tariff must be paid. Each link carries a tag (null, an app, or hotel) that decides which guests
 * see the tariff. The third test starts its own HTTP server that answers for both apps, points the
 * SPAR and SMART properties at it and rebuilds both factories. It registers cleanup that stops the
 * server and rebuilds the factories again.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.modules.SmartProperties;
import org.cyberix.portal.core.property.modules.SparProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.objectpool.smart.SmartFactory;
import org.cyberix.portal.objectpool.spar.SparFactory;
import org.cyberix.portal.tools.MercuryTools;
import org.cyberix.stubs.http.PaymentAdvertStandIn;
import org.cyberix.stubs.http.StandInServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The choice of a tariff after the poll: the list the portal offers and the tariff applied.
 */
class PageTariffsControllerTest extends GuestTest {

    /**
     * The factories are injected so the test can rebuild their clients with reconfigure after
     * changing their properties.
     */
    @Autowired
    private SparFactory sparFactory;

    @Autowired
    private SmartFactory smartFactory;

    @Test
    void chosenTariffIsAppliedAndLeadsToPaymentOrAuthorization() throws Exception {
        linkTariffs(link("default", null), link("premium-1d", null));
        Guest guest = apGuest(null, REGISTERED).signIn();

        ResponseEntity<String> page = guest.get("/tariffs");
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(page.getBody()).contains("tariff_code=default", "tariff_code=premium-1d");

        // free-1h is not linked to the portal in this test, so choosing it sends the guest back to
        // the list with a hint.
        assertThat(location(guest.get("/use-tariff?tariff_code=free-1h"))).startsWith("/tariffs?hint=");
        // The paid tariff leads to payment, with ref holding the URL-encoded
        // /cyberix_portal/tariffs?noauto=true. The tariff is already stored on the user before any
        // payment.
        assertThat(location(guest.get("/use-tariff?tariff_code=premium-1d")))
                .isEqualTo("/payment?ref=%2Fcyberix_portal%2Ftariffs%3Fnoauto%3Dtrue");
        assertThat(mercury.retrieveUser(guest.login, DOMAIN).getTariffCode()).isEqualTo("premium-1d");

        // The default tariff goes straight to authorization, and the user then carries no
        // Cyberix-Hotspot-Not-Payed attribute.
        assertThat(location(guest.get("/use-tariff?tariff_code=default"))).isEqualTo("/success?action=authorize");
        assertThat(MercuryTools.findAttribute("Cyberix-Hotspot-Not-Payed",
                mercury.retrieveUser(guest.login, DOMAIN).getCommonAttrs())).isNull();
    }

    @Test
    void noTariffIsAppliedWithoutASignedInGuestOrOverTheSessionLimit() throws Exception {
        Guest stranger = apGuest(null);
        // A guest who has not signed in is redirected past the list, and use-tariff gives the 403
        // page.
        assertThat(location(stranger.get("/tariffs"))).isEqualTo("/success?action=success-redirect");
        assertThat(stranger.get("/use-tariff?tariff_code=default").getBody()).contains("(FORBIDDEN)");

        // Simultaneous-Use 0 allows no session at all, so even the default tariff is refused and
        // no PCRF user exists for the MAC.
        Guest busy = apGuest(null, new MercuryAttribute("Simultaneous-Use", ":=", "0")).signIn();
        assertThat(location(busy.get("/use-tariff?tariff_code=default"))).startsWith("/index?hint=");
        assertThat(pcrf.getUserByMac(busy.mac, DOMAIN)).isNull();
    }

    @Test
    void theAppsOfSparAndSmartThePmsAndThePaymentGatewayDecideTheTariffsOffered() throws Exception {
        Guest sparUser = apGuest(null, REGISTERED);
        Guest smartUser = apGuest(null, REGISTERED);
        Guest hotelGuest = apGuest(null, new MercuryAttribute("Cyberix-User-Category", "=", "pms"));
        Guest other = apGuest(null, REGISTERED);
        // The phone lists in the server data decide who counts as a user of each app; each list
        // holds exactly one guest's login.
        JSONObject data = PaymentAdvertStandIn.data();
        data.getJSONObject("spar").put("phones", new JSONArray().put(sparUser.login));
        data.getJSONObject("smart").put("phones", new JSONArray().put(smartUser.login));
        // Port 0 lets the system pick a free port, which is read back through standIn.port().
        StandInServer standIn = StandInServer.start(0, data);
        afterTest(() -> {
            standIn.stop();
            sparFactory.reconfigure();
            smartFactory.reconfigure();
        });
        String stubs = "http://localhost:" + standIn.port();
        setProperty(Module.SPAR, null, SparProperties.ENABLED, true);
        setProperty(Module.SPAR, null, SparProperties.API_URL, stubs + "/spar");
        setProperty(Module.SPAR, null, SparProperties.USERNAME, "spar");
        setProperty(Module.SPAR, null, SparProperties.PASSWORD, "spar-pass");
        setProperty(Module.SMART, null, SmartProperties.ENABLED, true);
        setProperty(Module.SMART, null, SmartProperties.API_URL, stubs + "/smart");
        sparFactory.reconfigure();
        smartFactory.reconfigure();

        // An app tariff is the only one offered to a user of the app, and hidden from the others.
        linkTariffs(link("default", null), link("free-1h", "spar"), link("premium-1d", "smart"));
        // Each app user is offered only the one tariff tagged with their app, and it is applied at
        // once. For the SPAR user the free tariff leads to authorization; for the SMART user the
        // paid tariff leads to payment.
        assertThat(location(sparUser.signIn().get("/tariffs"))).isEqualTo("/success?action=authorize");
        assertThat(mercury.retrieveUser(sparUser.login, DOMAIN).getTariffCode()).isEqualTo("free-1h");
        assertThat(location(smartUser.signIn().get("/tariffs"))).startsWith("/payment?");
        assertThat(mercury.retrieveUser(smartUser.login, DOMAIN).getTariffCode()).isEqualTo("premium-1d");

        // A hotel tariff is offered to hotel guests alone, a paid one only with a payment gateway.
        setProperty(Module.VP_CONFIG, portal.getId(), ConfigProperties.PMS_LOGIN_ENABLED, true);
        // This set replaces the earlier links, with free-1h now tagged for hotel guests.
        linkTariffs(link("default", null), link("free-1h", "hotel"), link("premium-1d", null));
        assertThat(hotelGuest.signIn().get("/tariffs").getBody()).contains("tariff_code=free-1h");
        assertThat(other.signIn().get("/tariffs").getBody())
                .contains("tariff_code=premium-1d").doesNotContain("tariff_code=free-1h");
        // A tariff that is hidden from the guest is refused in the same way as an unlinked one.
        assertThat(location(other.get("/use-tariff?tariff_code=free-1h"))).startsWith("/tariffs?hint=");
        // With no gateway selected, the paid tariff drops out and only default remains for this
        // guest. It is applied without showing the list and leads to authorization.
        setProperty(Module.PAYMENT_GATEWAY, portal.getId(), PaymentGatewayProperties.GATEWAY, PaymentGateway.UNSELECTED);
        assertThat(location(other.get("/tariffs"))).isEqualTo("/success?action=authorize");
        assertThat(mercury.retrieveUser(other.login, DOMAIN).getTariffCode()).isEqualTo("default");
    }
}
