/*
 * Checks login by inbound call. Registering with authType inbound_call redirects to the wait page,
 * with the prefix and number joined into one login. That page lists the number to call. The status
 * endpoint stays empty until the gateway receives a call from that phone, and then points the
 * guest to the poll.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Login by an inbound call or SMS: the page with the numbers to call, the status poll and the
 * gateway's incoming event that signs the guest in.
 */
class PageWaitCallSmsControllerTest extends GuestFlowTest {

    @Test
    void callFromThePhoneSignsTheGuestIn() throws Exception {
        Guest guest = guest();
        String redirect = guest.json("/register", "authType", "inbound_call", "login", "9120000031", "phonePrefix", "7")
                .getString("redirect");
        // verificationWay 2 is the value this redirect gives for an inbound call; country stays
        // empty.
        assertThat(redirect).isEqualTo("/cyberix_portal/wait-call-sms?login=79120000031&code=7&country=&verificationWay=2");
        assertThat(guest.get(redirect).getBody())
                .contains("Call one of these numbers from the phone 79120000031", "<li>+74950000002</li>");
        assertThat(guest.json("/get-auth-status?phoneNumber=79120000031").toMap()).isEmpty();

        receive("CALL +79120000031");
        JSONObject status = guest.json("/get-auth-status?phoneNumber=79120000031");
        // The call event may not be handled yet when first asked. The loop polls every 200 ms and
        // stops at the first non-empty status or after ten seconds, and the assertion then
        // decides.
        for (Instant end = Instant.now().plus(Duration.ofSeconds(10)); status.isEmpty() && Instant.now().isBefore(end); ) {
            Thread.sleep(200);
            status = guest.json("/get-auth-status?phoneNumber=79120000031");
        }
        assertThat(status.toMap()).containsEntry("redirectUrl", "poll");
    }

    @Test
    void waitPageIsOnlyForInboundWays() {
        // Any way other than the one given by the register redirect, here 3, sends the guest to
        // the error page with a hint.
        ResponseEntity<String> page = guest().get("/wait-call-sms?login=79120000032&verificationWay=3");
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(page.getHeaders().getLocation().toString()).startsWith("/cyberix_portal/error").contains("?hint=");
    }
}
