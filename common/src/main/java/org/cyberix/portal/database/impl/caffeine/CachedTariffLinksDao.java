/*
 * Wraps a TariffLinksDao with a cache of each portal's tariff list and a cache of single tariffs
 * by portal and code, while getPortalIds goes to the backend. setLinks is the only write, and it
 * drops the portal's list and every single entry.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the tariffs of a portal, and single tariffs by portal and code.
 */
public class CachedTariffLinksDao implements TariffLinksDao, CachedDao {

    private static final String PREFIX = "tariffLinks.";

    private final TariffLinksDao backend;

    private final Cache<Integer, List<TariffLink>> byPortal;
    /**
     * The backend may return null, which Caffeine cannot store, so the result is kept in a Box and
     * taken out again with unbox.
     */
    private final Cache<Pair<Integer, String>, Box<TariffLink>> singles;

    CachedTariffLinksDao(TariffLinksDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.byPortal = registry.newListCache(PREFIX + "byPortal");
        this.singles = registry.newCache(PREFIX + "singles");
    }

    @Override
    @NotNull
    public List<TariffLink> getLinks(int portalId) {
        // Wrapped unmodifiable because all callers share the cached list.
        return byPortal.get(portalId, k -> Collections.unmodifiableList(backend.getLinks(k)));
    }

    @Override
    @Nullable
    public TariffLink getTariffLink(int portalId, String code) {
        return singles.get(Pair.of(portalId, code), k -> Box.of(backend.getTariffLink(portalId, code))).unbox();
    }

    @Override
    public void setLinks(int portalId, List<TariffLink> links) {
        // The backend is written before the caches drop, so a reload sees the new links.
        backend.setLinks(portalId, links);
        byPortal.invalidate(portalId);
        // Codes dropped from the portal are not known here, so all single entries go.
        singles.invalidateAll();
    }

    @Override
    @NotNull
    public List<Integer> getPortalIds(String code) {
        return backend.getPortalIds(code);
    }

    @Override
    public void invalidateCache() {
        byPortal.invalidateAll();
        singles.invalidateAll();
    }
}
