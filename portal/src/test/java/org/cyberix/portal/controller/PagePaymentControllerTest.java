/*
 * Checks the payment step that follows a paid tariff. A signed-in guest holding a paid tariff is
 * sent back to the start page when the portal has no gateway chosen. A guest who is not signed in,
 * or who is signed in without a tariff, gets a 403 page instead.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The payment step after a paid tariff: which gateway the portal has chosen decides the page.
 */
class PagePaymentControllerTest extends GuestFlowTest {

    @Test
    void withoutAChosenGatewayThePaymentLeadsToTheStartPage() {
        // The paid tariff is linked first, so the use-tariff request succeeds and the guest
        // reaches /payment holding it.
        linkTariffs("premium-1d");
        Guest guest = new Guest("a8:5b:78:12:00:21", "not-auth").signIn("9001200021");
        guest.get("/use-tariff?tariff_code=premium-1d");

        // hasPath compares only the path of the Location header, so any query string on the
        // redirect does not matter.
        assertThat(guest.get("/payment").getHeaders().getLocation()).hasPath("/cyberix_portal/index");
    }

    @Test
    void paymentNeedsASignedInGuestWithATariff() {
        Guest guest = new Guest("a8:5b:78:12:00:22", "not-auth");
        guest.get("/index");

        ResponseEntity<String> payment = guest.get("/payment");

        assertThat(payment.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(payment.getBody()).contains("Error 403 (FORBIDDEN)");

        Guest withoutTariff = new Guest("a8:5b:78:12:00:23", "not-auth").signIn("9001200023");
        assertThat(withoutTariff.get("/payment").getBody()).contains("Error 403 (FORBIDDEN)");
    }
}
