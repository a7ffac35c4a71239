/*
 * Passes every carousel and binding call straight to the backend without caching, so reads always
 * see the index changes made by incrementIndex and resetIndex. It does not implement CachedDao and
 * creates no registry cache, so clearing the registry does nothing here.
 */
package org.cyberix.portal.database.impl.caffeine;

import java.time.Duration;

import org.cyberix.portal.core.PromoBannerBinding;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.database.dao.PromoBannerBindingsDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A binding changes each time its user is shown a banner, so bindings are always read from the
 * backend.
 */
public class CachedPromoBannerBindingsDao implements PromoBannerBindingsDao {

    private final PromoBannerBindingsDao backend;

    CachedPromoBannerBindingsDao(PromoBannerBindingsDao backend, CacheRegistry registry) {
        this.backend = backend;
    }

    @Override
    public boolean isCarouselExists(LinkKey key, @Nullable Integer scheduleId) {
        return backend.isCarouselExists(key, scheduleId);
    }

    @Override
    public void createCarousel(LinkKey key, @Nullable Integer scheduleId) {
        backend.createCarousel(key, scheduleId);
    }

    @Override
    public void removeCarousel(LinkKey key, @Nullable Integer scheduleId) {
        backend.removeCarousel(key, scheduleId);
    }

    /**
     * May return null, so callers must check the result. Nothing is cached, so a binding made by
     * createBinding is seen at once.
     */
    @Override
    @Nullable
    public PromoBannerBinding getBinding(String mac, LinkKey key, @Nullable Integer scheduleId) {
        return backend.getBinding(mac, key, scheduleId);
    }

    @Override
    @NotNull
    public PromoBannerBinding createBinding(String mac, LinkKey key, @Nullable Integer scheduleId) {
        return backend.createBinding(mac, key, scheduleId);
    }

    @Override
    public void incrementIndex(String mac, int carouselId) {
        backend.incrementIndex(mac, carouselId);
    }

    @Override
    public void resetIndex(String mac, int carouselId) {
        backend.resetIndex(mac, carouselId);
    }

    /**
     * Returns the count the backend reports; the removed bindings need no cache cleanup because
     * none are cached.
     */
    @Override
    public int removeBindingsOlderThan(Duration age) {
        return backend.removeBindingsOlderThan(age);
    }
}
