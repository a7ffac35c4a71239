/*
 * Checks the end of sign-in. With the success page switched on, a signed-in guest sees a link to
 * authorize. /authorize then redirects to the portal's redirect URL and hands the access point the
 * X-Cyberix-CP headers naming the user and its internet state. A guest whose tariff is unpaid goes
 * back to the start page without those headers. For a BRAS session guest, the success page logs
 * the session on at the PCRF.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.object.BrasSessionStatus;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The success page and the authorization of the guest at the router, then the final redirect to
 * the portal's redirect URL (stubs' default portal content: http://vendor.example).
 */
class PageSuccessControllerTest extends GuestTest {

    @Test
    void accessPointGetsTheAuthorizationHeadersAndTheGuestGoesOn() throws Exception {
        // The success page is switched on for this portal only, through its config module.
        setProperty(Module.VP_CONFIG, portal.getId(), ConfigProperties.SUCCESS_ENABLED, true);
        Guest guest = apGuest("default").signIn();

        ResponseEntity<String> page = guest.get("/success?action=authorize");
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The page's next link points at authorize, the step requested by the action parameter.
        assertThat(page.getBody()).contains("id=\"next\" href=\"authorize\"");

        ResponseEntity<String> authorized = guest.get("/authorize");
        assertThat(location(authorized)).isEqualTo("http://vendor.example");
        HttpHeaders headers = authorized.getHeaders();
        assertThat(headers.getFirst("X-Cyberix-CP-Username")).isEqualTo(guest.login);
        assertThat(headers.getFirst("X-Cyberix-CP-Cyberix-State-On-1")).isEqualTo("internet");
        assertThat(headers.getFirst("X-Cyberix-CP-Cyberix-User-State")).isEqualTo("1");
    }

    @Test
    void unpaidTariffIsNotAuthorized() throws Exception {
        // A registered guest on the paid tariff has not paid yet, so authorization must be
        // refused.
        Guest guest = apGuest("premium-1d", REGISTERED).signIn();

        ResponseEntity<String> refused = guest.get("/authorize");
        assertThat(location(refused)).startsWith("/index?hint=");
        assertThat(refused.getHeaders().getFirst("X-Cyberix-CP-Username")).isNull();
    }

    @Test
    void brasSessionIsLoggedOnAtThePcrf() throws Exception {
        Guest guest = brasGuest(null).signIn();

        assertThat(location(guest.get("/success"))).isEqualTo("http://vendor.example");
        // The PCRF is asked directly, so the check sees the session state itself, not just the
        // redirect.
        assertThat(pcrf.sessionQuery(brasSession())).isEqualTo(BrasSessionStatus.AUTH);
    }
}
