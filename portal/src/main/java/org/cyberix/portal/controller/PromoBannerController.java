/*
 * Records that the hotspot user of the current session has watched a promo banner carousel,
 * handled as a POST to "/promo-watched".
 */
package org.cyberix.portal.controller;

import javax.servlet.http.HttpSession;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.util.PromoBannerBinder;
import org.cyberix.portal.object.RouterSession;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PromoBannerController {

    private final PromoBannerBinder bannerBinder;

    public PromoBannerController(PromoBannerBinder bannerBinder) {
        this.bannerBinder = bannerBinder;
    }

    @WrapRequest
    @PostMapping(path = "/promo-watched")
    public void setBannerWatched(@RequestParam("carouselId") String carouselId, HttpSession session) {
        RouterSession routerSession = RouterSession.forHttpSession(session);
        String userMac = routerSession.getUserMac();
        bannerBinder.setWatched(userMac, Integer.parseInt(carouselId));
    }

}
