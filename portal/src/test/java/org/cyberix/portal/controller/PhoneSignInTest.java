/*
 * Checks three sign-in ways that rely on outside services: Mobile ID, FAN ID and hotel guest login
 * by name and room. Before each test the three modules are enabled and their clients rebuilt
 * through configure. switchOff has no JUnit annotation, so it runs only where a test calls it. The
 * Mobile ID tests find the provider's request id in the portal's cache and post the provider's
 * callbacks themselves. They then read the outcome from /mobileid/check/status.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Map;

import org.cyberix.portal.auth.sats.SatsAuthenticator;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.objectpool.papaya.PapayaFactory;
import org.cyberix.portal.objectpool.ted.TedPool;
import org.cyberix.portal.web.commons.MessageService;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Sign-in by the phone's Mobile ID (Papaya stand-in, whose call backs the test makes), by FAN ID
 * (SATS in the stand-in HTTP program) and as a hotel guest (TED stand-in). The phone 79001234567
 * has a Papaya subscription (SMS code 123456) and the FAN ID 100200300; Ivanov lives in room 101.
 */
class PhoneSignInTest extends SignInTest {

    /**
     * These are the form fields of a Mobile ID registration. Prefix 7 and login 9001234567 give
     * the phone 79001234567 that the test data knows.
     */
    private static final Map<String, String> MOBILE_ID = Map.of("authType", "mobile_id", "phonePrefix", "7", "login", "9001234567");

    @Autowired
    private PapayaFactory papaya;

    @Autowired
    private SatsAuthenticator sats;

    @Autowired
    private TedPool ted;

    @Autowired
    private CacheManager caches;

    @BeforeEach
    void switchOn() {
        // Mobile ID and the hotel service point at localhost URLs, while FAN ID uses the test HTTP
        // server's /sats path with its NAS id and secret.
        configure(Module.MOBILE_ID, papaya, values -> values
                .set(MobileIDProperties.ENABLED, true)
                .set(MobileIDProperties.API_URL, "http://localhost/papaya"));
        configure(Module.SATS, sats, values -> values
                .set(SatsProperties.ENABLED, true)
                .set(SatsProperties.URL, standInUrl() + "/sats")
                .set(SatsProperties.NAS_ID, "portal-nas")
                .set(SatsProperties.NAS_SECRET, "sats-secret"));
        configure(Module.TED, ted, values -> values
                .set(TedProperties.ENABLED, true)
                .set(TedProperties.API_URL, "http://localhost/ted"));
    }

    /**
     * Each module's ENABLED flag is turned off through the same configure helper that switched it
     * on.
     */
    void switchOff() {
        configure(Module.MOBILE_ID, papaya, values -> values.set(MobileIDProperties.ENABLED, false));
        configure(Module.SATS, sats, values -> values.set(SatsProperties.ENABLED, false));
        configure(Module.TED, ted, values -> values.set(TedProperties.ENABLED, false));
    }

    @Test
    void mobileIdSignInWithTheSmsCodeGoesToThePoll() {
        Guest guest = new Guest("a8:5b:78:20:00:01");

        // The JSON answer names the Mobile ID wait page with verificationWay 9. The request to the
        // provider is already sent, so the status reads authentication_request_sent.
        JSONObject registered = new JSONObject(guest.post("/register", MOBILE_ID).getBody());
        assertThat(registered.getString("redirect")).isEqualTo("/cyberix_portal/mobile-id-wait?verificationWay=9");
        ResponseEntity<String> page = guest.get("/mobile-id-wait?verificationWay=9");
        assertThat(page.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(page.getBody()).contains("mobileid/check/status", "mobileid/check/sms");
        assertThat(status(guest).getString("mobileIdStatus")).isEqualTo("authentication_request_sent");

        // The OTP-start callback moves the status to otp_started. From then on /mobileid/check/sms
        // takes the code, where 000000 is wrong and 123456 is right for this phone.
        assertThat(papayaCalls("/mobileid/sms/otp/start", new JSONObject().put("authReqId", authReqId(guest))).getStatusCode())
                .isEqualTo(HttpStatus.OK);
        assertThat(status(guest).getString("mobileIdStatus")).isEqualTo("otp_started");
        JSONObject wrong = new JSONObject(guest.get("/mobileid/check/sms?code=000000").getBody());
        assertThat(wrong.getString("mobileIdSmsStatus")).isEqualTo("incorrect");
        assertThat(wrong.getString("hint")).isEqualTo(MessageService.getMessage("mobile.id.sms.wrong.code"));
        JSONObject right = new JSONObject(guest.get("/mobileid/check/sms?code=123456").getBody());
        assertThat(right.getString("mobileIdSmsStatus")).isEqualTo("correct");
        assertThat(right.getString("redirectUrl")).isEqualTo("poll");
    }

    @Test
    void papayaCallBacksDecideTheMobileIdSignIn() {
        Guest confirmed = new Guest("a8:5b:78:20:00:02");
        confirmed.post("/register", MOBILE_ID);
        // A status callback of authenticated completes sign-in with redirect to poll.
        // unsupported_operator sends the guest to index with that error's hint.
        papayaCalls("/mobileid/send/status", new JSONObject().put("authReqId", authReqId(confirmed)).put("status", "authenticated"));
        assertThat(status(confirmed).toMap()).containsEntry("mobileIdStatus", "authenticated").containsEntry("redirectUrl", "poll");

        Guest refused = new Guest("a8:5b:78:20:00:03");
        refused.post("/register", MOBILE_ID);
        papayaCalls("/mobileid/send/status", new JSONObject().put("authReqId", authReqId(refused)).put("status", "unsupported_operator"));
        assertThat(status(refused).toMap()).containsEntry("redirectUrl", "index")
                .containsEntry("hint", MessageService.getMessage("mobile.id.unsupported.operator.error"));
        // The guest asks Papaya again.
        assertThat(new JSONObject(refused.get("/mobileid/mac/auth").getBody()).getString("mobileIdStatus"))
                .isEqualTo("authentication_request_sent");
    }

    @Test
    void mobileIdSwitchedOffOrNotStartedIsRefused() {
        Guest guest = new Guest("a8:5b:78:20:00:04");
        // Without a registration there is no request for this MAC, so the status reads failed.
        // verificationWay 1 on the wait page redirects to the error page.
        assertThat(status(guest).toMap()).containsEntry("mobileIdStatus", "failed").containsEntry("redirectUrl", "index");
        assertThat(guest.get("/mobile-id-wait?verificationWay=1").getHeaders().getLocation()).hasPath("/cyberix_portal/error");

        // With the module off, registration answers JSON with success false and the unknown-error
        // message rather than an error page.
        switchOff();
        assertThat(new JSONObject(guest.post("/register", MOBILE_ID).getBody()).toMap())
                .containsEntry("success", false).containsEntry("error", MessageService.getMessage("mobile.id.unknown.error"));
    }

    @Test
    void fanIdRegistrationThroughSatsGoesToThePoll() {
        // The FAN ID 100200300 belongs to this phone, so registration goes straight to the poll.
        Map<String, String> fanId = Map.of("authType", "fan_id", "phonePrefix", "7", "login", "9001234567", "fanId", "100200300");

        JSONObject registered = new JSONObject(new Guest("a8:5b:78:20:00:05").post("/register", fanId).getBody());
        assertThat(registered.toMap()).containsEntry("success", true).containsEntry("redirect", "/cyberix_portal/poll");

        // SATS knows no such FAN ID for the phone.
        ResponseEntity<String> refused = new Guest("a8:5b:78:20:00:06").post("/register",
                Map.of("authType", "fan_id", "phonePrefix", "7", "login", "9001234567", "fanId", "999"));
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        // The refusal is a 403 page with code 2001 rather than a JSON answer.
        assertThat(refused.getBody()).contains("Error 2001 (REGISTRATION_ERROR)");
    }

    @Test
    void hotelGuestSignsInWithNameAndRoom() {
        Guest guest = new Guest("a8:5b:78:20:00:07");

        // Name and room must match a hotel guest. A different name with the same room is refused
        // with code 2002.
        assertThat(new JSONObject(guest.post("/pmsAuthentication", Map.of("login", "Ivanov", "password", "101")).getBody()).toMap())
                .containsEntry("success", true).containsEntry("redirect", "poll");
        assertThat(guest.post("/pmsAuthentication", Map.of("login", "Petrov", "password", "101")).getBody())
                .contains("Error 2002 (AUTHENTICATION_ERROR)");
    }

    @Test
    void hotelGuestMustFillBothFields() {
        Guest guest = new Guest("a8:5b:78:20:00:08");
        // An empty name or an empty room gets JSON with success false and a message naming the
        // missing field, not an error page.
        assertThat(new JSONObject(guest.post("/pmsAuthentication", Map.of("login", "", "password", "101")).getBody()).toMap())
                .containsEntry("success", false).containsEntry("error", MessageService.getMessage("auth.commander.incorrect.login"));
        assertThat(new JSONObject(guest.post("/pmsAuthentication", Map.of("login", "Ivanov", "password", "")).getBody()).toMap())
                .containsEntry("success", false).containsEntry("error", MessageService.getMessage("auth.commander.input.password"));
    }

    /**
     * Reads the Mobile ID state that the portal keeps for the guest's MAC, as JSON with
     * mobileIdStatus, redirectUrl and hint.
     */
    private static JSONObject status(Guest guest) {
        return new JSONObject(guest.get("/mobileid/check/status").getBody());
    }

    /** The id Papaya gave the guest's request (the portal keeps it by the guest's MAC). */
    private String authReqId(Guest guest) {
        // The cache maps request id to MAC, so the id is found by scanning its values.
        // equalsIgnoreCase lets the stored MAC differ in letter case, and orElseThrow fails the
        // test when the guest has no request.
        Cache<String, String> requests = caches.getCache("mobileIdAuthReqIdCache");
        return requests.asMap().entrySet().stream().filter(entry -> entry.getValue().equalsIgnoreCase(guest.mac))
                .map(Map.Entry::getKey).findFirst().orElseThrow();
    }

    /** Papaya's call to the portal. */
    private ResponseEntity<String> papayaCalls(String path, JSONObject body) {
        // The callback is posted as JSON through the plain test client, not through the guest, so
        // it carries none of the guest's session.
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return http.postForEntity(url(path), new HttpEntity<>(body.toString(), headers), String.class);
    }
}
