/*
 * Drives the guest login through GuestFlowTest's Guest in two ways. A form POST to /authentication
 * answers JSON with success and redirect, or with an error. A GET of /auth/<code> uses the code
 * taken from the last SMS the gateway sent, and it signs the guest in only the first time.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Login with a password and by the link of the SMS.
 */
class AuthenticationControllerTest extends GuestFlowTest {

    @Test
    void passwordSignsTheGuestIn() {
        // A subscriber of the Mercury stand-in's data file whom no other test registers again.
        assertThat(guest().json("/authentication", "login", "79005550011", "password", "5678").toMap())
                .containsEntry("success", true).containsEntry("redirect", "poll");
    }

    @Test
    void passwordLoginChecksWhatTheGuestEntered() {
        // Each assertion changes one input from the working case: a login that is not a phone
        // number, an empty password, a wrong password, and another phone number, which gets the
        // plain login message rather than the combined one.
        Guest guest = guest();
        assertThat(guest.json("/authentication", "login", "a/b", "password", "1234").getString("error"))
                .isEqualTo("Incorrect login");
        assertThat(guest.json("/authentication", "login", "79005550011", "password", "").getString("error"))
                .isEqualTo("Enter the password");
        assertThat(guest.json("/authentication", "login", "79005550011", "password", "4321").getString("error"))
                .isEqualTo("Incorrect login or password");
        assertThat(guest.json("/authentication", "login", "79009999999", "password", "1234").getString("error"))
                .isEqualTo("Incorrect login");
    }

    @Test
    void linkInTheSmsSignsTheGuestInOnce() throws Exception {
        Guest guest = guest();
        // The SMS goes to prefix plus number, 7 + 9120000011 = 79120000011, and the code is the
        // last space-separated word of its text.
        guest.json("/register", "authType", "outbound_sms", "login", "9120000011", "phonePrefix", "7");
        String code = StringUtils.substringAfterLast(lastSent("79120000011").getString("text"), " ");

        ResponseEntity<String> signedIn = guest.get("/auth/" + code);
        assertThat(signedIn.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(signedIn.getHeaders().getLocation()).hasPath("/cyberix_portal/tariffs");
        // The registration of the MAC is used up.
        ResponseEntity<String> again = guest.get("/auth/" + code);
        // The refusal is checked by status and by the portal's error page in the body.
        assertThat(again.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(again.getBody()).contains("Error 403 (FORBIDDEN)");
    }
}
