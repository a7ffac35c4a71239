/*
 * Runs a tariff payment through the Sberbank gateway. Before each test the gateway's test URL is
 * set as a system property and the payment gateway settings name Sberbank with its credentials and
 * test environment. The guest chooses the paid tariff, is redirected to the bank's page, whose
 * mdOrder parameter is the order id, and returns through sberbank-return. A paid order authorizes
 * the guest and clears the not-paid mark. An unpaid, unknown, reused or other guest's order is
 * refused, and a tariff without a price, or none at all, is not paid.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.core.property.values.SberbankEnvironment;
import org.cyberix.stubs.http.PaymentAdvertStandIn;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A guest pays a tariff through the Sberbank gateway (the stand-in HTTP program), as the portal's
 * payment gateway settings name it.
 */
class SberbankControllerTest extends GuestFlowTest {

    @BeforeEach
    void chooseSberbank() {
        // The system property is set before the settings are saved so that the test environment
        // resolves to this URL.
        System.setProperty("cyberix.sberbank.test.url", PaymentAdvertStandIn.url());
        configure(settings(Module.PAYMENT_GATEWAY)
                .set(PaymentGatewayProperties.GATEWAY, PaymentGateway.SBERBANK)
                .set(PaymentGatewayProperties.SBERBANK_USERNAME, "cyberix-api")
                .set(PaymentGatewayProperties.SBERBANK_PASSWORD, "sber-pay-pass")
                .set(PaymentGatewayProperties.SBERBANK_ENVIRONMENT, SberbankEnvironment.TEST));
        linkTariffs("premium-1d", "free-1h");
    }

    @Test
    void paidOrderAuthorizesTheGuest() throws Exception {
        Guest guest = new Guest("a8:5b:78:12:00:01", "not-auth").signIn("9001200001");
        // Choosing a priced tariff redirects to the payment page and leaves the guest marked not
        // paid until the order is paid.
        assertThat(guest.get("/use-tariff?tariff_code=premium-1d").getHeaders().getLocation())
                .hasPath("/cyberix_portal/payment");
        assertThat(mercuryAttribute(guest.login, "Cyberix-Hotspot-Not-Payed")).isNotNull();

        ResponseEntity<String> page = guest.get("/payment");
        assertThat(page.getBody()).contains("<p id=\"price\">100.0 RUB</p>", "href=\"sberbank-payment\"");

        URI bankPage = guest.get("/sberbank-payment").getHeaders().getLocation();
        assertThat(bankPage.toString()).startsWith(PaymentAdvertStandIn.url() + "/payment/merchants/");
        // The amount is sent in hundredths of the price: 100.0 RUB becomes 100.0 × 100 = 10000.
        assertThat(PaymentAdvertStandIn.sberbankReceived().get(PaymentAdvertStandIn.sberbankReceived().size() - 1)
                .getLong("amount")).isEqualTo(10000);
        // The bank's redirect carries the order id as mdOrder, which the return request then
        // passes as orderId.
        String orderId = UriComponentsBuilder.fromUri(bankPage).build().getQueryParams().getFirst("mdOrder");

        // Marking the order paid at the gateway before returning is what makes the return
        // authorize the guest.
        PaymentAdvertStandIn.markSberbankOrderPaid(orderId);
        URI back = guest.get("/sberbank-return?orderId=" + orderId).getHeaders().getLocation();

        assertThat(back).hasPath("/cyberix_portal/success").hasParameter("action", "authorize");
        assertThat(mercuryAttribute(guest.login, "Cyberix-Hotspot-Not-Payed")).isNull();
        // A paid order is not taken a second time
        assertThat(guest.get("/sberbank-return?orderId=" + orderId).getBody()).contains("Error 400 (BAD_REQUEST)");
    }

    @Test
    void unpaidOrderShowsThePaymentError() {
        Guest guest = new Guest("a8:5b:78:12:00:02", "not-auth").signIn("9001200002");
        guest.get("/use-tariff?tariff_code=premium-1d");
        URI bankPage = guest.get("/sberbank-payment").getHeaders().getLocation();
        String orderId = UriComponentsBuilder.fromUri(bankPage).build().getQueryParams().getFirst("mdOrder");

        // An order never marked paid comes back with status 200 and the gateway's reason shown on
        // the page, not an error code.
        ResponseEntity<String> back = guest.get("/sberbank-return?orderId=" + orderId);

        assertThat(back.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(back.getBody()).contains("The payment did not go through: No payment attempts");
        // An order the portal never registered
        assertThat(guest.get("/sberbank-return?orderId=unknown").getBody()).contains("Error 400 (BAD_REQUEST)");
        // Nor is another guest's order
        Guest other = new Guest("a8:5b:78:12:00:04", "not-auth").signIn("9001200004");
        // The order is tied to the guest who made it, so another signed-in guest gets Bad Request
        // for the same id.
        assertThat(other.get("/sberbank-return?orderId=" + orderId).getBody()).contains("Error 400 (BAD_REQUEST)");
    }

    @Test
    void tariffWithoutPriceOrNoTariffIsNotPaid() {
        Guest guest = new Guest("a8:5b:78:12:00:03", "not-auth").signIn("9001200003");
        // Without a chosen tariff even the gateway's start page sends the guest to the tariff
        // list.
        assertThat(guest.get("/sberbank").getHeaders().getLocation()).hasPath("/cyberix_portal/tariffs");

        guest.get("/use-tariff?tariff_code=free-1h");
        ResponseEntity<String> payment = guest.get("/sberbank-payment");

        assertThat(payment.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // A tariff without a price is refused with Forbidden and the TARIFF_PRICE_NOT_SET error
        // instead of an order being made.
        assertThat(payment.getBody()).contains("Error 2301 (TARIFF_PRICE_NOT_SET)");
    }
}
