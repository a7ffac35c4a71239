/*
 * Wraps a portal resources DAO and caches single resources by id and the resource lists of each
 * link key. Lists by portal key are read from the backend each time. Each set or remove writes to
 * the backend first, then drops that key's list and every id entry.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.PortalKey;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.jetbrains.annotations.NotNull;

/**
 * Caches portal resources by id and by link key.
 */
public class CachedPortalResourcesDao implements PortalResourcesDao, CachedDao {

    private static final String PREFIX = "portalResources.";

    private final PortalResourcesDao backend;

    private final Cache<Integer, PortalResource> byId;
    /**
     * A list cache, so all lists together hold at most maxEntries resources; an empty list still
     * weighs one.
     */
    private final Cache<LinkKey, List<PortalResource>> byKey;

    CachedPortalResourcesDao(PortalResourcesDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.byId = registry.newCache(PREFIX + "byId");
        this.byKey = registry.newListCache(PREFIX + "byKey");
    }

    @Override
    @NotNull
    public PortalResource get(int id) {
        return byId.get(id, backend::get);
    }

    @Override
    @NotNull
    public List<PortalResource> get(LinkKey key) {
        // Wrapped unmodifiable because the cached list is returned to every caller of the key.
        return byKey.get(key, k -> Collections.unmodifiableList(backend.get(k)));
    }

    @Override
    @NotNull
    public List<PortalResource> getAll(PortalKey key) {
        return backend.getAll(key);
    }

    @Override
    public void set(LinkKey key, List<Pair<Integer, TextContent>> contentBySchedule) {
        backend.set(key, contentBySchedule);
        invalidate(key);
    }

    @Override
    public void remove(LinkKey key) {
        backend.remove(key);
        invalidate(key);
    }

    @Override
    public void invalidateCache() {
        byId.invalidateAll();
        byKey.invalidateAll();
    }

    /**
     * Reached only after the backend write returns, since a write that throws never gets here.
     */
    private void invalidate(LinkKey key) {
        // The ids of the replaced resources are not known here, so all id entries go.
        byKey.invalidate(key);
        byId.invalidateAll();
    }
}
