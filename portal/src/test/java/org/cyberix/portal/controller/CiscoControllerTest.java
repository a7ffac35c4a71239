/*
 * Follows one guest of a Cisco router from the entry URL with the SSID's UUID, through sign-in, to
 * the final form that posts back to the controller's switch_url. It then checks that this form is
 * handed out only once, and that it is refused to a guest whose session did not start at a Cisco
 * entry.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.cyberix.portal.app.Router;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * A guest of a Cisco WLC: the entry by the SSID's UUID and, once authorized, the login form that
 * goes back to the controller.
 */
class CiscoControllerTest extends GuestTest {

    private static final String UUID = "7f1c2a9e-5a3b-4c4e-9d1f-1b2c3d4e5f60";

    @Test
    void ciscoGuestEntersByTheUuidAndIsSentBackToTheControllerWithItsLogin() throws Exception {
        // A new subscriber with its own login and MAC; the MAC goes in as client_mac so the portal
        // ties the session to it.
        Guest guest = new Guest(Router.CISCO, "default");
        assertThat(location(guest.get("/cisco/" + UUID + "?redirect=http://example.com/&switch_url=http://10.0.0.2/login.html"
                + "&wlan=" + SSID + "&ap_mac=e0:d9:e3:00:00:02&client_mac=" + guest.mac))).startsWith("/index");
        guest.signIn();

        // signIn authenticates the subscriber directly, after which /authorize sends the browser
        // to the form page.
        assertThat(location(guest.get("/authorize"))).isEqualTo("/cisco-final-redirect");
        ResponseEntity<String> form = guest.get("/cisco-final-redirect");
        assertThat(form.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The form carries the login and the password that the Guest constructor gave the
        // subscriber, and the PCRF then maps the MAC to that login.
        assertThat(form.getBody()).contains("action=\"http://10.0.0.2/login.html\"",
                "name=\"username\" value=\"" + guest.login + "\"", "name=\"password\" value=\"" + PASSWORD + "\"",
                "name=\"buttonClicked\" value=\"4\"", "name=\"redirect_url\" value=\"http://vendor.example\"");
        assertThat(pcrf.getUserByMac(guest.mac, DOMAIN).getName()).isEqualTo(guest.login);

        // The login is handed over once.
        assertThat(guest.get("/cisco-final-redirect").getBody()).contains("(FORBIDDEN)");
        // This guest has a portal session from /index but none from a Cisco entry, so its error
        // differs from the reused guest's.
        Guest apGuest = apGuest(null);
        apGuest.get("/index");
        assertThat(apGuest.get("/cisco-final-redirect").getBody()).contains("(CISCO_PORTAL_SESSION_MISSING)");
    }
}
