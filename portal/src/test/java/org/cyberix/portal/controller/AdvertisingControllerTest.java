package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cyberix.portal.app.advert.VolgaPlatformInformer;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.VolgaProperties;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.cyberix.stubs.http.PaymentAdvertStandIn;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * A guest in the advert step of the access point's scenario (state1) is shown the adverts of the
 * portal's platform (HotWifi or WifiFix of the stand-in HTTP program) and comes back to the
 * portal, which moves the AP on to the next step.
 */
class AdvertisingControllerTest extends GuestFlowTest {

    /**
     * Catches only inputs written with name before value; the captured values are still
     * HTML-escaped.
     */
    private static final Pattern FIELD = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"");

    @Autowired
    private VolgaPlatformInformer volgaInformer;

    /**
     * A separate client plays the browser on the platform's side, so its requests carry none of
     * the guest's state.
     */
    private final TestRestTemplate platformBrowser = new TestRestTemplate();

    @Test
    void hotwifiShowsTheAdvertsAndSendsTheGuestBack() {
        useAdverts(AdvertisingPlatform.HOTWIFI, new JSONObject()
                .put("url", PaymentAdvertStandIn.url() + "/hotwifi/").put("clientId", "cyberix-hotwifi"));
        Guest guest = new Guest("a8:5b:78:12:00:41", "state1");
        guest.get("/index");

        URI platform = guest.get("/adv-redirect").getHeaders().getLocation();
        assertThat(platform.toString()).startsWith(PaymentAdvertStandIn.url() + "/hotwifi/");
        // The platform's redirect back to the portal is read from the Location header, not
        // followed.
        URI back = platformBrowser.getForEntity(platform, String.class).getHeaders().getLocation();

        assertThat(back).hasPath("/cyberix_portal/adv-return");
        JSONObject visit = PaymentAdvertStandIn.hotwifiReceived().get(PaymentAdvertStandIn.hotwifiReceived().size() - 1);
        // HotWifi gets the MAC in lower case without colons: "a8:5b:78:12:00:41" becomes
        // "a85b78120041".
        assertThat(visit.getString("m")).isEqualTo("a85b78120041");
        assertReturnMovesTheApOn(guest, back);
    }

    @Test
    void wififixFormPostsTheGuestToThePlatform() {
        useAdverts(AdvertisingPlatform.WIFIFIX, new JSONObject().put("url", PaymentAdvertStandIn.url() + "/wififix"));
        Guest guest = new Guest("a8:5b:78:12:00:42", "state1");
        guest.get("/index");

        String page = guest.get("/adv-redirect").getBody();
        assertThat(page).contains("<form id=\"wififix\" method=\"post\" action=\"" + PaymentAdvertStandIn.url() + "/wififix\">");
        MultiValueMap<String, String> fields = new LinkedMultiValueMap<>();
        Matcher field = FIELD.matcher(page);
        while (field.find()) {
            // Unescaped so that the platform receives the raw values the portal put in the form.
            fields.add(field.group(1), HtmlUtils.htmlUnescape(field.group(2)));
        }
        URI back = platformBrowser.postForEntity(PaymentAdvertStandIn.url() + "/wififix", fields, String.class)
                .getHeaders().getLocation();

        // Unlike HotWifi, WifiFix gets the MAC with its colons.
        assertThat(PaymentAdvertStandIn.wififixReceived().get(PaymentAdvertStandIn.wififixReceived().size() - 1)
                .getString("clientMac")).isEqualTo("a8:5b:78:12:00:42");
        assertReturnMovesTheApOn(guest, back);
    }

    @Test
    void platformDownSkipsTheAdverts() {
        // Nothing is expected to answer on port 1, so the platform is unreachable.
        useAdverts(AdvertisingPlatform.HOTWIFI, new JSONObject().put("url", "http://localhost:1/").put("clientId", "cyberix-hotwifi"));
        Guest guest = new Guest("a8:5b:78:12:00:43", "state1");
        guest.get("/index");

        ResponseEntity<String> redirect = guest.get("/adv-redirect");

        assertThat(redirect.getHeaders().getLocation().toString()).doesNotStartWith("http://localhost:1/");
        // The guest is sent elsewhere and the AP is already moved to state 2, as after a completed
        // advert step.
        assertThat(redirect.getHeaders().getFirst("X-Cyberix-CP-Cyberix-User-State")).isEqualTo("2");
    }

    @Test
    void finalRedirectInformsVolga() {
        configure(settings(Module.VOLGA).set(VolgaProperties.URL, PaymentAdvertStandIn.url() + "/volga/inform")
                .set(VolgaProperties.API_ID, 42).set(VolgaProperties.API_KEY, "volga-key"));
        volgaInformer.reconfigure();
        configure(settings(Module.ADVERT).set(AdvertProperties.VOLGA_ENABLED, true)
                .set(AdvertProperties.VOLGA_LOCATION, "moscow-1"));
        Guest guest = new Guest("a8:5b:78:12:00:44", "not-auth").signIn("9001200044");

        // Only this final redirect is expected to produce the Volga report checked below.
        guest.get("/success-redirect");

        JSONObject report = PaymentAdvertStandIn.volgaReceived().get(PaymentAdvertStandIn.volgaReceived().size() - 1);
        // The report carries the guest's MAC, the phone used to sign in and the location set in
        // the advert settings.
        assertThat(report.toMap()).containsEntry("mac", guest.mac).containsEntry("phone", guest.login)
                .containsEntry("location", "moscow-1");
    }

    private void useAdverts(AdvertisingPlatform platform, JSONObject params) {
        configure(settings(Module.ADVERT).set(AdvertProperties.ENABLED, true)
                .set(AdvertProperties.PLATFORM, platform).set(AdvertProperties.PLATFORM_PARAMS, params));
    }

    /** The platform leads back to the portal (the AP's address of it) with the guest's site. */
    private void assertReturnMovesTheApOn(Guest guest, URI platformReturn) {
        // The platform returns the guest's original site in the "dst" query parameter, still
        // URL-encoded, and it is passed on to /adv-return in that form.
        String site = UriComponentsBuilder.fromUri(platformReturn).build().getQueryParams().getFirst("dst");
        ResponseEntity<String> returned = guest.get("/adv-return?dst=" + site);

        // The portal redirects to the decoded site.
        assertThat(returned.getHeaders().getLocation()).hasToString(URLDecoder.decode(site, StandardCharsets.UTF_8));
        assertThat(returned.getHeaders().getFirst("X-Cyberix-CP-Cyberix-User-State")).isEqualTo("2");
    }
}
