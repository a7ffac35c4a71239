/*
 * Runs a tariff payment through the Rostelecom gateway end to end. Before each test the gateway
 * URLs and source system id are saved, the client factory is reconfigured to read them, and
 * Rostelecom is chosen as the payment gateway with its service type and number. The
 * payAtTheGateway helper chooses the paid tariff, reads the form from the payment page and posts
 * it to the gateway, returning the payment's srcPayId. The tests then learn the outcome either by
 * polling rtk-status after the gateway's pay status is set, or by posting the gateway's
 * confirmPayment callback. A tariff without a price, or none at all, is not paid.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.payments.rostelecom.client.RostelecomClientFactory;
import org.cyberix.stubs.http.PaymentAdvertStandIn;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.HtmlUtils;

/**
 * A guest pays a tariff through the Rostelecom gateway (the stand-in HTTP program): the payment
 * page posts the payment to the gateway, which sends the guest back to the portal; the portal
 * learns the payment's status from the gateway's M2M interface or from its confirmation callback.
 */
class RostelecomPaymentControllerTest extends GuestFlowTest {

    /**
     * Captures the form's action URL and the value of its hidden formParam field, the HTML-escaped
     * JSON of the payment.
     */
    private static final Pattern FORM = Pattern.compile("action=\"([^\"]+)\"[^>]*>\\s*<input type=\"hidden\" name=\"formParam\" value=\"([^\"]+)\"");

    @Autowired
    private RostelecomClientFactory rostelecomClientFactory;

    @BeforeEach
    void chooseRostelecom() {
        configure(settings(Module.ROSTELECOM_PAYMENT)
                .set(RostelecomPaymentProperties.ROSTELECOM_USER_URL, PaymentAdvertStandIn.url() + "/rtk/pay")
                .set(RostelecomPaymentProperties.ROSTELECOM_BASE_M2M_URL, PaymentAdvertStandIn.url() + "/rtk/m2m")
                .set(RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID, "CYBERIX"));
        // The client factory reads the Rostelecom settings only when reconfigured, so this must
        // come after they are saved.
        rostelecomClientFactory.reconfigure();
        configure(settings(Module.PAYMENT_GATEWAY)
                .set(PaymentGatewayProperties.GATEWAY, PaymentGateway.ROSTELECOM)
                .set(PaymentGatewayProperties.ROSTELECOM_SVC_TYPE_ID, "WIFI")
                .set(PaymentGatewayProperties.ROSTELECOM_SVC_NUM, "100500"));
        // premium-1d is the priced tariff and free-1h the one without a price.
        linkTariffs("premium-1d", "free-1h");
    }

    @Test
    void paymentAcceptedByTheGatewayAuthorizesTheGuest() throws Exception {
        Guest guest = new Guest("a8:5b:78:12:00:11", "not-auth").signIn("9001200011");
        String srcPayId = payAtTheGateway(guest);

        assertThat(guest.get("/rtk-return?srcPayId=" + srcPayId).getBody()).contains(srcPayId);
        // Until the gateway has a status for the payment, rtk-status answers waiting and the guest
        // stays marked not paid.
        assertThat(guest.get("/rtk-status?srcPayId=" + srcPayId).getBody()).isEqualTo("{\"status\":\"waiting\"}");
        assertThat(mercuryAttribute(guest.login, "Cyberix-Hotspot-Not-Payed")).isNotNull();

        // Pay status 2 is the one that rtk-status then reports as success with the authorize
        // action.
        PaymentAdvertStandIn.setRostelecomPayStatus(srcPayId, 2);

        JSONObject status = new JSONObject(guest.get("/rtk-status?srcPayId=" + srcPayId).getBody());
        assertThat(status.toMap()).containsEntry("status", "success").containsEntry("action", "authorize");
        assertThat(mercuryAttribute(guest.login, "Cyberix-Hotspot-Not-Payed")).isNull();
    }

    @Test
    void gatewayConfirmationMarksTheGuestPaid() throws Exception {
        Guest guest = new Guest("a8:5b:78:12:00:12", "not-auth").signIn("9001200012");
        String srcPayId = payAtTheGateway(guest);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The callback is posted without the guest's session, as the gateway would post it, and
        // marks the guest paid on its own.
        ResponseEntity<String> reply = http.postForEntity(url("/confirmPayment"),
                new HttpEntity<>(new JSONObject().put("srcPayId", srcPayId).put("payStatus", 2).toString(), headers),
                String.class);

        // A reqStatus of 0 in the reply is how the callback is acknowledged.
        assertThat(reply.getBody()).isEqualTo("{\"reqStatus\":0}");
        assertThat(mercuryAttribute(guest.login, "Cyberix-Hotspot-Not-Payed")).isNull();
        assertThat(guest.get("/rtk-status?srcPayId=" + srcPayId).getBody()).contains("\"status\":\"success\"");
    }

    @Test
    void tariffWithoutPriceOrNoTariffIsNotPaid() {
        Guest guest = new Guest("a8:5b:78:12:00:13", "not-auth").signIn("9001200013");
        // With no tariff chosen, the payment page sends the guest back to the tariff list.
        assertThat(guest.get("/rtk-payment").getHeaders().getLocation()).hasPath("/cyberix_portal/tariffs");

        guest.get("/use-tariff?tariff_code=free-1h");
        ResponseEntity<String> payment = guest.get("/rtk-payment");

        assertThat(payment.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(payment.getBody()).contains("Error 2301 (TARIFF_PRICE_NOT_SET)");
        // The payment rules page embeds the private rules document for the default portal in
        // English.
        assertThat(guest.get("/rtk-payment-rules").getBody())
                .contains("<iframe src=\"download/private/default/en/rtk-payment-rules\">");
    }

    /** The paid tariff, its payment page and the form it posts to the gateway; the payment's id. */
    private String payAtTheGateway(Guest guest) {
        guest.get("/use-tariff?tariff_code=premium-1d");
        ResponseEntity<String> page = guest.get("/payment");
        assertThat(page.getBody()).contains("<p id=\"price\">100.0 RUB</p>");
        Matcher form = FORM.matcher(page.getBody());
        assertThat(form.find()).isTrue();
        // The value is HTML-escaped in the page, so it is unescaped to get the JSON that is posted
        // and parsed.
        String payment = HtmlUtils.htmlUnescape(form.group(2));

        MultiValueMap<String, String> fields = new LinkedMultiValueMap<>();
        fields.add("formParam", payment);
        // A new TestRestTemplate posts straight to the form's absolute action URL, outside the
        // guest's cookies, as the browser's form submission would.
        assertThat(new TestRestTemplate().postForEntity(form.group(1), fields, String.class).getBody())
                .contains("registered");
        // The payment's id is read from the same JSON that was posted to the gateway.
        return new JSONObject(payment).getString("srcPayId");
    }
}
