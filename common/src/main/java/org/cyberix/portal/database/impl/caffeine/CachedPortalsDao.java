/*
 * Wraps a portals DAO and caches portals by id and lookups by name, including lookups that found
 * nothing. Counts, name lists and paged queries go to the backend. Creating a portal drops the new
 * name's entry, while edit and delete drop the portal's id entry and all name entries.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.List;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.portal.PortalQuery;
import org.cyberix.portal.core.portal.PortalSortField;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches portals by id and by name; lists are read from the backend.
 */
public class CachedPortalsDao implements PortalsDao, CachedDao {

    private static final String PREFIX = "portals.";

    private final PortalsDao backend;

    private final Cache<Integer, Portal> byId;
    /**
     * Boxed so that a name with no portal is cached as an empty box instead of being looked up
     * again on each call.
     */
    private final Cache<String, Box<Portal>> byName;

    CachedPortalsDao(PortalsDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.byId = registry.newCache(PREFIX + "byId");
        this.byName = registry.newCache(PREFIX + "byName");
    }

    @Override
    @NotNull
    public Portal get(int id) {
        // Caffeine calls the backend only on a miss and stores nothing if the call throws, so a
        // failing lookup is tried again on the next call.
        return byId.get(id, backend::get);
    }

    @Override
    @Nullable
    public Portal findByName(String name) {
        return byName.get(name, k -> Box.of(backend.findByName(k))).unbox();
    }

    @Override
    @NotNull
    public List<Portal> getAll(List<AccessScope> scopes) {
        return backend.getAll(scopes);
    }

    @Override
    public int count(List<AccessScope> scopes) {
        return backend.count(scopes);
    }

    @Override
    @NotNull
    public List<String> getNames(List<Integer> ids) {
        return backend.getNames(ids);
    }

    @Override
    @NotNull
    public FetchResult<Portal> getList(FetchPage page, PortalQuery query, @Nullable Sort<PortalSortField> sort) {
        return backend.getList(page, query, sort);
    }

    @Override
    @NotNull
    public FetchResult<Portal> getAllWithoutTariffs(List<AccessScope> scopes, int rowLimit) {
        return backend.getAllWithoutTariffs(scopes, rowLimit);
    }

    @Override
    @NotNull
    public Portal createEmpty(String name, AccessScope scope) {
        Portal portal = backend.createEmpty(name, scope);
        // A lookup of this name may have cached that there was no such portal.
        byName.invalidate(name);
        return portal;
    }

    @Override
    @NotNull
    public Portal createClone(int srcPortalId, String name, AccessScope scope) {
        Portal portal = backend.createClone(srcPortalId, name, scope);
        // Same reason as in createEmpty: the clone's name may be cached as absent.
        byName.invalidate(name);
        return portal;
    }

    @Override
    public void edit(Portal portal) {
        backend.edit(portal);
        // The old name is not known here, so every name entry is dropped.
        byId.invalidate(portal.getId());
        byName.invalidateAll();
    }

    @Override
    public boolean delete(int id) {
        boolean deleted = backend.delete(id);
        // Entries are dropped whatever the backend returns; the result is passed to the caller
        // unchanged.
        byId.invalidate(id);
        // The name of the deleted portal is not looked up, so all name entries go.
        byName.invalidateAll();
        return deleted;
    }

    @Override
    public void invalidateCache() {
        byId.invalidateAll();
        byName.invalidateAll();
    }
}
