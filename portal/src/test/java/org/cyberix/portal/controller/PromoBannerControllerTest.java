package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The start page shows the guest a banner of the portal's start promo carousel and reports it
 * watched, so that the guest is shown the next one of the carousel.
 */
class PromoBannerControllerTest extends GuestFlowTest {

    private static final Pattern SHOWN = Pattern.compile(
            "<div id=\"promo\" data-carousel-id=\"(\\d+)\">\\s*<a ><img src=\"download/shared/(\\d+)\"");

    @Test
    void watchedBannerMovesTheGuestToTheNextOne() {
        PromoBannerBindingsDao bindings = database.getPromoBannerBindings();
        LinkKey carousel = new LinkKey(portal.getId(), LinkName.PROMO_START_IMAGE, PortalLanguage.ENGLISH);
        // The admin binds two banners (images of the default content) and makes their carousel.
        database.getResourceLinks().set(carousel, List.of(Pair.of(1, "{}"), Pair.of(2, "{}")), null);
        bindings.createCarousel(carousel, null);
        afterTest(() -> {
            bindings.removeCarousel(carousel, null);
            database.getResourceLinks().remove(carousel, null);
        });
        Guest guest = new Guest("a8:5b:78:12:00:61", "not-auth");

        String page = guest.get("/index").getBody();
        Matcher shown = SHOWN.matcher(page);
        assertThat(shown.find()).as(page).isTrue();
        assertThat(shown.group(2)).isEqualTo("1");
        assertThat(page).contains("fetch('promo-watched?carouselId=' + promo.dataset.carouselId, {method: 'POST'})");

        // the page's report
        ResponseEntity<String> watched = guest.post("/promo-watched?carouselId=" + shown.group(1), Map.of());
        assertThat(watched.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(watched.getBody()).isNull();

        Matcher next = SHOWN.matcher(guest.get("/index").getBody());
        assertThat(next.find()).isTrue();
        assertThat(next.group(2)).isEqualTo("2");
    }
}
