package org.cyberix.portal.database.dao;

import java.time.Duration;

import org.cyberix.portal.core.PromoBannerBinding;
import org.cyberix.portal.core.resource.LinkKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Карусели промо-баннеров (one per link key and schedule) and, per user MAC, the banner of each
 * carousel the user sees next.
 */
public interface PromoBannerBindingsDao {

    boolean isCarouselExists(LinkKey key, @Nullable Integer scheduleId);

    void createCarousel(LinkKey key, @Nullable Integer scheduleId);

    /**
     * Removes the carousel with its bindings.
     */
    void removeCarousel(LinkKey key, @Nullable Integer scheduleId);

    @Nullable
    PromoBannerBinding getBinding(String mac, LinkKey key, @Nullable Integer scheduleId);

    /**
     * Binds the user to the carousel of the key and schedule, starting at the first banner.
     * Throws EntityNotFoundException when there is no such carousel.
     */
    @NotNull
    PromoBannerBinding createBinding(String mac, LinkKey key, @Nullable Integer scheduleId);

    void incrementIndex(String mac, int carouselId);

    void resetIndex(String mac, int carouselId);

    /**
     * Removes the bindings not changed for the given time; returns their count.
     */
    int removeBindingsOlderThan(Duration age);
}
