/*
 * Wraps a ResourceLinksDao and keeps two caches in front of it: the links of one link key, and all
 * links of a portal in one language. Reads of either list load from the backend on a miss and are
 * served from the cache afterwards, while the other reads go straight to the backend. Each write
 * reaches the backend first and only then drops both the key's entry and its portal-and-language
 * list, so the next read reloads what was written.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.PortalKey;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the links of a link key and all links of a portal in a language.
 */
public class CachedResourceLinksDao implements ResourceLinksDao, CachedDao {

    private static final String PREFIX = "resourceLinks.";

    private final ResourceLinksDao backend;

    private final Cache<LinkKey, List<ResourceLink>> byKey;
    private final Cache<PortalKey, List<ResourceLink>> byPortal;

    CachedResourceLinksDao(ResourceLinksDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.byKey = registry.newListCache(PREFIX + "byKey");
        this.byPortal = registry.newListCache(PREFIX + "byPortal");
    }

    @Override
    @NotNull
    public List<ResourceLink> get(LinkKey key) {
        // The list is wrapped unmodifiable before caching because every caller receives the same
        // cached instance, and none may change it through the returned list.
        return byKey.get(key, k -> Collections.unmodifiableList(backend.get(k)));
    }

    @Override
    @NotNull
    public List<ResourceLink> getAll(int portalId, PortalLanguage language) {
        return byPortal.get(new PortalKey(portalId, language),
                k -> Collections.unmodifiableList(backend.getAll(portalId, language)));
    }

    @Override
    @NotNull
    public List<ResourceLink> getAll(int portalId, PortalLanguage language, @Nullable Integer scheduleId) {
        // Lists filtered by schedule are not cached, so writes need not invalidate anything for
        // them.
        return backend.getAll(portalId, language, scheduleId);
    }

    @Override
    @NotNull
    public List<ResourceLink> getAll(int resourceId) {
        return backend.getAll(resourceId);
    }

    @Override
    @NotNull
    public List<ResourceLink> getAll(Collection<Integer> resourceIds) {
        return backend.getAll(resourceIds);
    }

    @Override
    public void set(LinkKey key, List<Pair<Integer, Integer>> resourceBySchedule) {
        backend.set(key, resourceBySchedule);
        invalidate(key);
    }

    @Override
    public void set(LinkKey key, List<Pair<Integer, String>> resourcesByParams, @Nullable Integer scheduleId) {
        backend.set(key, resourcesByParams, scheduleId);
        invalidate(key);
    }

    @Override
    public void remove(LinkKey key, @Nullable Integer scheduleId) {
        backend.remove(key, scheduleId);
        invalidate(key);
    }

    @Override
    public void invalidateCache() {
        byKey.invalidateAll();
        byPortal.invalidateAll();
    }

    /**
     * A link key carries its portal id and language, so the portal-wide list it belongs to is
     * dropped as well; lists of other portals or languages stay cached.
     */
    private void invalidate(LinkKey key) {
        byKey.invalidate(key);
        byPortal.invalidate(new PortalKey(key.getPortalId(), key.getLanguage()));
    }
}
