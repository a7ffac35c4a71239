/*
 * Exercises the portal pages for guests that arrive with BRAS query parameters instead of
 * access-point headers, using GuestPagesTest's per-test browser that keeps the session cookie.
 * BRAS is switched on globally before each test, and GuestTest's restore undoes this afterwards.
 * Each test picks a session id from stubs/pcrf.json through brasPage, and the PCRF's answer for
 * that id decides what the page shows: a used-up quota, a session that can be closed, or one it
 * does not know.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Guests the BRAS sends to the portal, with their sessions in the PCRF stand-in (stubs/pcrf.json).
 */
class BrasSessionTest extends GuestPagesTest {

    @BeforeEach
    void enableBras() {
        // A null portal id makes the setting global, and setProperty records how to put it back
        // after the test.
        setProperty(Module.BRAS, null, BrasProperties.ENABLED, true);
    }

    @Test
    void usedUpQuotaIsRenewedByTheContinueButton() {
        assertThat(get(brasPage("/index", "bras-session-credit"), new HttpHeaders()).getBody())
                .contains("src=\"download/private/default/en/credit-limit\"", "action=\"session-over\"");

        // The POST has no parameters of its own: it relies on the session cookie the previous GET
        // left in the same browser.
        ResponseEntity<String> next = post("/session-over", new HttpHeaders());
        assertThat(next.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(next.getHeaders().getLocation()).hasPath("/cyberix_portal/success")
                .hasParameter("action", "success-redirect").hasParameter("hint", "credit-limit");
    }

    @Test
    void disconnectClosesOnlyABrasSession() {
        ResponseEntity<String> closed = post(brasPage("/disconnect-bras-session", "bras-session-1"), new HttpHeaders());
        assertThat(closed.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(closed.getBody()).contains("id=\"disconnected\"");

        // Sent through the shared http client with access-point headers and no BRAS parameters, so
        // no BRAS session is named. The answer is status 403 with an error page that names 404.
        ResponseEntity<String> notBras = http.postForEntity(url("/disconnect-bras-session"),
                new HttpEntity<>(apHeaders("not-auth")), String.class);
        assertThat(notBras.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(notBras.getBody()).contains("Error 404 (NOT_FOUND)");
    }

    @Test
    void sessionThePcrfDoesNotKnowHasExpired() {
        assertThat(get(brasPage("/index", "ended-session"), new HttpHeaders()).getBody())
                .contains("Your session has expired");

        // Asked with Accept JSON, as the page scripts ask, the same page answers a redirect
        // target; without an Accept header, asBrowser asks for HTML.
        HttpHeaders ajax = new HttpHeaders();
        ajax.setAccept(List.of(MediaType.APPLICATION_JSON));
        JSONObject json = new JSONObject(get(brasPage("/index", "ended-session"), ajax).getBody());
        assertThat(json.getString("redirect")).isEqualTo("session-expired");
    }

    private static String brasPage(String path, String sessionId) {
        return path + "?router=bras&sessionId=" + sessionId + "&nasIp=10.0.0.1&vrf=guest&clientIp=10.0.0.16"
                + "&clientMac=aa:bb:cc:dd:ee:13&L2loc=Cyberix-Guest";
    }
}
