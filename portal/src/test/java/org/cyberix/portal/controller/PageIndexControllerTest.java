package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * An access point sends a guest of the SSID Cyberix-Guest, which the NBI stand-in links to the
 * "default" portal, to the start page.
 */
class PageIndexControllerTest extends GuestPagesTest {

    @Test
    void indexShowsTheLoginMethodsOfThePortal() {
        ResponseEntity<String> response = index(apHeaders("not-auth"));

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        // The "default" portal as the start fills it: password login, registration and demo mode.
        assertThat(response.getBody())
                .contains("id=\"authentication\"", "id=\"register\"", "<option value=\"demo\">")
                .doesNotContain("id=\"esiaLogin\"", "id=\"pmsAuthentication\"");
        // ... and the portal's look and content: its header image, start content, the title of the
        // password form, its style classes and the link to the user agreement where it says.
        assertThat(response.getBody()).contains(
                "<img id=\"top-image\" class=\"custom-logo\" src=\"download/shared/",
                "<iframe id=\"content\" src=\"download/private/default/en/index\">",
                "<iframe id=\"auth-form-title\" src=\"download/private/default/en/auth-form-title\">",
                "<body class=\"color-background\">",
                "<p id=\"agreement\" style=\"text-align: center\"><a href=\"agreement\">");
    }

    @Test
    void indexWithoutAnAccessPointHeaderShowsTheErrorCode() {
        HttpHeaders headers = apHeaders("not-auth");
        headers.remove("X-Cyberix-NAS-IP");

        ResponseEntity<String> response = index(headers);

        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(response.getBody()).contains("Error 1001 (AP_HEADER_MISSING)");
    }

    private ResponseEntity<String> index(HttpHeaders headers) {
        return http.exchange(url("/index"), HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }
}
