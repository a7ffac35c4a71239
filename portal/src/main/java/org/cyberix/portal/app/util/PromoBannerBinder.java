/*
 * Rotates promo banners per device. Each user MAC has a stored binding per link key and schedule,
 * holding a carousel id and the index of the next banner to show. selectUnwatched reads or creates
 * that binding and returns the banner at the index together with the carousel id. setWatched
 * advances the index, so the caller passes it the carousel id obtained from selectUnwatched.
 * Database failures are logged and rethrown unchanged.
 */
package org.cyberix.portal.app.util;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PromoBannerBinding;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.cyberix.portal.tools.LocaleUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class PromoBannerBinder {
    private static final Logger logger = LogManager.getFormatterLogger(PromoBannerBinder.class);

    private final PromoBannerBindingsDao bannerBindingsDao;

    public PromoBannerBinder (PortalDatabase database) {
        this.bannerBindingsDao = database.getPromoBannerBindings();
    }

    @NotNull
    public Pair<ResourceLink, Integer> selectUnwatched(@NotNull List<ResourceLink> promoBanners,
                                         @NotNull String userMac,
                                         @NotNull LinkName linkName,
                                         int portalId) {
        // The schedule comes from the first banner, so the list must be non-empty, and all banners
        // are treated as belonging to that schedule.
        final Integer scheduleId = promoBanners.get(0).getScheduleId();
        final PortalLanguage lang = LocaleUtils.getCurrent();

        int carouselId;
        ResourceLink promoBanner;
        try {
            LinkKey linkKey = new LinkKey(portalId, linkName, lang);
            // The first request from this MAC for this portal, link and language creates the
            // binding.
            PromoBannerBinding binding = Optional.ofNullable(bannerBindingsDao.getBinding(userMac, linkKey, scheduleId))
                    .orElseGet(() -> bannerBindingsDao.createBinding(userMac, linkKey, scheduleId));

            carouselId = binding.getCarouselId();
            // The index is a byte, so the stored position ranges from -128 to 127.
            byte nextIndex = binding.getNextIndex();

            // If index is out of banners count then reset to 0
            if (nextIndex >= promoBanners.size()) {
                // Wraps the rotation. With 3 banners, a stored index of 3 is reset to 0 in storage
                // and banner 0 is shown. This also covers a banner list that shrank.
                bannerBindingsDao.resetIndex(userMac, carouselId);
                nextIndex = 0;
            }

            promoBanner = promoBanners.get(nextIndex);
        } catch (Exception e) {
            logger.error("Failed to select promo banner", e);
            throw e;
        }

        return Pair.of(promoBanner, carouselId);
    }

    public void setWatched(@NotNull String userMac,
                           int carouselId) {
        try {
            // The index is not wrapped here; selectUnwatched resets it on the next call once it
            // passes the banner count.
            bannerBindingsDao.incrementIndex(userMac, carouselId);
        } catch (Exception e) {
            logger.error("Failed to increment next banner index", e);
            throw e;
        }
    }
}
