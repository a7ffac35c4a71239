/*
 * Checks the welcome page for a MAC the portal already knows. After the authenticator forgets the
 * signed-in MAC, /index greets the guest by login and offers accept or reject. Accepting goes on
 * to the poll. Rejecting removes the MAC at the PCRF and returns the guest to the plain start
 * page. For an authorized BRAS guest, accepting logs the session on at the PCRF. With adverts
 * enabled, it instead shows a disconnect page and stores the advert's BRAS tariff on the user.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.object.BrasSessionStatus;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The welcome page of a guest who comes back: the portal knows the device by its MAC.
 */
class PageWelcomeControllerTest extends GuestTest {

    @Test
    void returningGuestIsWelcomedAndGoesOnOrSignsOut() throws Exception {
        Guest guest = apGuest("default").signIn();
        // The earlier visit ended; the MAC stays registered at the PCRF.
        authenticator.forgetMac(guest.key());

        ResponseEntity<String> welcome = guest.get("/index");
        assertThat(welcome.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(welcome.getBody()).contains(guest.login, "href=\"welcome-accept\"", "href=\"welcome-reject\"");
        assertThat(location(guest.get("/welcome-accept"))).isEqualTo("/poll");

        assertThat(location(guest.get("/welcome-reject"))).isEqualTo("/index");
        assertThat(pcrf.getUserByMac(guest.mac, DOMAIN)).isNull();
        // After the reject, the start page shows the password form and no longer names the guest.
        assertThat(guest.get("/index").getBody()).contains("id=\"authentication\"").doesNotContain(guest.login);
    }

    @Test
    void authorizedBrasGuestIsAcceptedByThePcrfOrGetsTheAdvertTariff() throws Exception {
        Guest guest = brasGuest(null).signIn();
        assertThat(location(guest.get("/authorize"))).startsWith("http");

        // An authorized BRAS guest who accepts skips the poll and goes to the success redirect.
        assertThat(location(guest.get("/welcome-accept"))).isEqualTo("/success?action=success-redirect");
        assertThat(pcrf.sessionQuery(brasSession())).isEqualTo(BrasSessionStatus.AUTH);

        // Both properties apply to this portal only. The next accept answers 200 with a page
        // instead of a redirect.
        setProperty(Module.ADVERT, portal.getId(), AdvertProperties.ENABLED, true);
        setProperty(Module.ADVERT, portal.getId(), AdvertProperties.BRAS_TARIFF, "bras-1h");
        ResponseEntity<String> disconnect = guest.get("/welcome-accept");
        assertThat(disconnect.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(disconnect.getBody()).contains("disconnect-bras-session", "id=\"site-redirect\"");
        assertThat(mercury.retrieveUser(guest.login, DOMAIN).getTariffCode()).isEqualTo("bras-1h");
    }
}
