package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The promo banner page reports a watched banner, so that the guest is shown the next one of the
 * carousel.
 */
class PromoBannerControllerTest extends GuestFlowTest {

    @Test
    void watchedBannerMovesTheGuestToTheNextOne() {
        PromoBannerBindingsDao bindings = database.getPromoBannerBindings();
        LinkKey carousel = new LinkKey(portal.getId(), LinkName.PROMO_START_IMAGE, PortalLanguage.ENGLISH);
        Guest guest = new Guest("a8:5b:78:12:00:61", "not-auth");
        guest.get("/index");
        // The admin's banners make the carousel; the first banner shown binds the guest to it.
        bindings.createCarousel(carousel, null);
        try {
            int carouselId = bindings.createBinding(guest.mac, carousel, null).getCarouselId();

            ResponseEntity<String> watched = guest.post("/promo-watched?carouselId=" + carouselId, Map.of());

            assertThat(watched.getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(watched.getBody()).isNull();
            assertThat(bindings.getBinding(guest.mac, carousel, null).getNextIndex()).isEqualTo((byte) 1);
        } finally {
            bindings.removeCarousel(carousel, null);
        }
    }
}
