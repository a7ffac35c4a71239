/*
 * Exercises the pages an access point's guest reaches apart from sign-in: info pages in the chosen
 * language, the credit limit after a session ends, scenario pages named by the portal, status and
 * error pages, a blocked MAC, the work schedule and the Cisco return path. Each test sends access
 * point headers built by apHeaders with a state such as not-auth, session-end or state1, then
 * checks the page body, the redirect or the headers. Settings changed with setProperty, and
 * resources stored in the database, are what drive the responses.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * The info, credit-limit, custom and status pages an access point's guest sees, and the checks of
 * the request pipeline that lead to them.
 */
class StatusPagesTest extends GuestPagesTest {

    @Test
    void infoPagesShowThePortalContentInTheLanguageChosen() {
        assertThat(get("/agreement", apHeaders("not-auth")).getBody())
                .contains("src=\"download/private/default/en/agreement\"");
        assertThat(get("/promo-agreement", apHeaders("not-auth")).getBody())
                .contains("src=\"download/private/default/en/promo-agreement\"");
        // ?hl= switches the language for the rest of the session
        assertThat(get("/help?hl=ru", apHeaders("not-auth")).getBody())
                .contains("src=\"download/private/default/ru/help\"");
        // This call has no ?hl=, yet it expects ru, so it depends on the /help call above having
        // run first.
        assertThat(get("/privacy-policy", apHeaders("not-auth")).getBody())
                .contains("src=\"download/private/default/ru/privacy-policy\"");

        // The content URL that the page frames is fetched with no access point headers at all, and
        // its type must be exactly text/html.
        ResponseEntity<String> content = get("/download/private/default/ru/help", new HttpHeaders());
        assertThat(content.getHeaders().getContentType()).isEqualTo(MediaType.TEXT_HTML);
        assertThat(content.getBody()).isNotBlank();
    }

    @Test
    void endedQuotaShowsTheCreditLimitAndContinueGoesBackToTheStart() {
        // The access point reports that the session ended with reason time-over, together with a
        // bound value.
        HttpHeaders ended = apHeaders("session-end");
        ended.set("X-Cyberix-CP-Session-End-Reason", "time-over");
        ended.set("X-Cyberix-CP-Session-Bound", "3600");

        ResponseEntity<String> page = get("/index", ended);
        // The page frames the credit-limit content and holds a form that posts to session-over.
        assertThat(page.getBody()).contains("src=\"download/private/default/en/credit-limit\"", "action=\"session-over\"");

        // Continuing answers 302 back to index and sets the user state header to 0.
        ResponseEntity<String> next = post("/session-over", ended);
        assertThat(next.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(next.getHeaders().getFirst("X-Cyberix-CP-Cyberix-User-State")).isEqualTo("0");
        assertThat(next.getHeaders().getLocation()).hasPath("/cyberix_portal/index");
    }

    @Test
    void scenarioPagesAreTheOnesThePortalNames() {
        int portalId = database.getPortals().findByName("default").getId();
        LinkKey custom = new LinkKey(portalId, LinkName.PAGE_CUSTOM, PortalLanguage.ENGLISH);
        // An English custom page is stored for the default portal, and afterTest removes it again.
        // REDIRECT_PAGES then names "offer", which makes /offer a scenario page.
        database.getPortalResources().set(custom, new TextContent(MimeType.parse("text/html"), "<p>Offer</p>".getBytes()));
        afterTest(() -> database.getPortalResources().remove(custom));
        setProperty(Module.VP_CONFIG, portalId, ConfigProperties.REDIRECT_PAGES, List.of("offer"));
        // The scenario page frames the stored resource by its numeric id, not by a portal,
        // language and name path.
        int pageId = database.getPortalResources().get(custom).get(0).getId();
        assertThat(get("/offer", apHeaders("state1")).getBody()).contains("src=\"download/private/" + pageId + "\"");
        // An unknown name renders the 404 error page in the body; only the body is checked here.
        assertThat(get("/unknown", apHeaders("state1")).getBody()).contains("Error 404 (NOT_FOUND)");
        // only while the access point reports a scenario state
        assertThat(get("/offer", apHeaders("not-auth")).getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);

        // Changing state answers 302 and sets the user state header to 2.
        ResponseEntity<String> next = get("/change-state?change_status=true", apHeaders("state1"));
        assertThat(next.getStatusCode()).isEqualTo(HttpStatus.FOUND);
        assertThat(next.getHeaders().getFirst("X-Cyberix-CP-Cyberix-User-State")).isEqualTo("2");
    }

    @Test
    void statusPages() {
        assertThat(get("/access-denied", apHeaders("not-auth")).getBody())
                .contains("src=\"download/private/default/en/access-denied\"");
        assertThat(get("/session-expired", apHeaders("not-auth")).getBody()).contains("Your session has expired");
        // the hint a page sends the guest to the error page with, e.g. the PCRF's refusal
        assertThat(get("/error?hint=Text", apHeaders("not-auth")).getBody()).contains("<p id=\"hint\">Text</p>");
        // the access point probe of an Apple device gets the stub, not the portal
        HttpHeaders probe = apHeaders("not-auth");
        // This User-Agent marks the request as the device's probe, so it gets the stub page with
        // 200.
        probe.set(HttpHeaders.USER_AGENT, "CaptiveNetworkSupport-407.0.1 wispr");
        ResponseEntity<String> stub = get("/index", probe);
        assertThat(stub.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(stub.getBody()).contains("id=\"captive-stub\"");

        // a browser that came from the portal without cookies is told so; a typed address goes to the start
        HttpHeaders fromPortal = apHeaders("not-auth");
        // The Referer is the portal's own index URL, which marks the request as coming from the
        // portal. Without it, /cookie-disabled redirects to index instead.
        fromPortal.set(HttpHeaders.REFERER, url("/index"));
        assertThat(http.exchange(url("/cookie-disabled"), HttpMethod.GET, new HttpEntity<>(fromPortal), String.class).getBody())
                .contains("Cookies are disabled in your browser");
        assertThat(redirect(get("/cookie-disabled", apHeaders("not-auth")))).startsWith("/cyberix_portal/index");

        // once limited, every checked page of the session shows the limit
        assertThat(get("/access-limited", apHeaders("not-auth")).getBody())
                .contains("src=\"download/private/default/en/access-limited\"");
        // After /access-limited has been shown, even /index returns the limited page, so the order
        // of these two calls matters.
        assertThat(get("/index", apHeaders("not-auth")).getBody())
                .contains("src=\"download/private/default/en/access-limited\"");
    }

    @Test
    void blockedDeviceIsSentToTheAuthorizationError() {
        // The access list points at the blocked-devices MAC list in the root domain. The MAC set
        // below is expected to be in that list.
        setProperty(Module.ACCESS_LIST, portal.getId(), AccessListProperties.MAC_LIST_PARAMS,
                new JSONObject().put("name", "blocked-devices").put("domain", "root"));
        HttpHeaders blocked = apHeaders("not-auth");
        blocked.set("X-Cyberix-CP-Client-MAC", "00:11:22:33:44:55");

        ResponseEntity<String> refused = get("/index", blocked);
        assertThat(redirect(refused)).startsWith("/cyberix_portal/auth-error");
        // The redirect names why the guest was refused (identity=mac, type=black), and the error
        // page shows those values when given the same query.
        assertThat(refused.getHeaders().getLocation()).hasParameter("identity", "mac").hasParameter("type", "black");
        assertThat(get("/auth-error?" + refused.getHeaders().getLocation().getQuery(), blocked).getBody())
                .contains("Access is refused", "mac black");
        // A request without that MAC still gets index with 200.
        assertThat(get("/index", apHeaders("not-auth")).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void outsideTheWorkScheduleThePortalIsOutOfService() {
        int portalId = database.getPortals().findByName("default").getId();
        // A schedule built from an empty JSON object is assigned as the work schedule, so /index
        // shows the out-of-service page. afterTest deletes the schedule.
        int closed = database.getSchedules().create(portalId, "closed", WeekSchedule.fromJson(new JSONObject())).getId();
        afterTest(() -> database.getSchedules().delete(closed));
        setProperty(Module.VP_CONFIG, portalId, ConfigProperties.WORK_SCHEDULE, closed);
        assertThat(get("/index", apHeaders("not-auth")).getBody())
                .contains("src=\"download/private/default/en/out-of-service\"");

        HttpHeaders ajax = apHeaders("not-auth");
        // When the guest accepts JSON, the answer is {success: true, redirect: "index"} rather
        // than the page itself.
        ajax.setAccept(List.of(MediaType.APPLICATION_JSON));
        JSONObject json = new JSONObject(get("/index", ajax).getBody());
        assertThat(json.getBoolean("success")).isTrue();
        assertThat(json.getString("redirect")).isEqualTo("index");
    }

    @Test
    void ciscoStatusCodeSendsTheGuestBackToTheStartWithAHint() {
        String ciscoPage = "/cisco/7f1c2a9e-5a3b-4c4e-9d1f-1b2c3d4e5f60?redirect=http://example.com"
                + "&switch_url=https://wlc.example/login.html&wlan=Cyberix-Guest&ap_mac=e0:d9:e3:00:00:01"
                + "&client_mac=a8:5b:78:11:22:44";
        // The Cisco return path, with its controller query parameters, redirects the guest to
        // index.
        assertThat(redirect(get(ciscoPage, new HttpHeaders()))).startsWith("/cyberix_portal/index");

        // the controller sends the guest back after a failed login
        ResponseEntity<String> failed = get(ciscoPage + "&statusCode=1", new HttpHeaders());
        // Adding statusCode=1 still lands on index, now with a hint that the guest is already
        // logged in.
        assertThat(failed.getHeaders().getLocation()).hasPath("/cyberix_portal/index")
                .hasParameter("hint", "You are already logged in");
    }
}
