/*
 * Wraps a polls DAO with two registry caches: polls by id, and the list of poll links per portal
 * id. Single polls and links are read through these caches; other queries go to the backend. Save
 * and delete drop the poll's id entry and every portal's links, while saveLinks drops only that
 * portal's list.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.PollFilter;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.PollsDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches polls by id and the poll links of a portal.
 */
public class CachedPollsDao implements PollsDao, CachedDao {

    private static final String PREFIX = "polls.";

    private final PollsDao backend;

    /**
     * Shared by get and find, so a poll loaded by either one serves both.
     */
    private final Cache<Integer, Poll> byId;
    private final Cache<Integer, List<PollLink>> linksByPortal;

    CachedPollsDao(PollsDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.byId = registry.newCache(PREFIX + "byId");
        this.linksByPortal = registry.newListCache(PREFIX + "linksByPortal");
    }

    @Override
    @NotNull
    public Poll get(int id) {
        return byId.get(id, backend::get);
    }

    @Override
    @NotNull
    public List<Poll> getAll(@NotNull Collection<Integer> ids) {
        return backend.getAll(ids);
    }

    @Override
    @NotNull
    public Optional<Poll> find(int id) {
        // When the poll is absent the function returns null, which Caffeine does not store, so an
        // unknown id is looked up again on each call.
        return Optional.ofNullable(byId.get(id, k -> backend.find(k).orElse(null)));
    }

    @Override
    @NotNull
    public FetchResult<Poll> findAll(@NotNull PollFilter filter) {
        return backend.findAll(filter);
    }

    @Override
    public int save(@NotNull Poll poll) {
        int id = backend.save(poll);
        // The links hold the poll's name, scope and language, so they go too.
        byId.invalidate(id);
        // A new poll has a null id, so only the returned id is dropped; for an edited poll its own
        // id is dropped as well.
        if (poll.getId() != null) {
            byId.invalidate(poll.getId());
        }
        linksByPortal.invalidateAll();
        return id;
    }

    @Override
    public void delete(int id) {
        backend.delete(id);
        byId.invalidate(id);
        linksByPortal.invalidateAll();
    }

    @Override
    public void saveLinks(@NotNull Portal portal, @Nullable List<PollLink> links) {
        backend.saveLinks(portal, links);
        linksByPortal.invalidate(portal.getId());
    }

    @Override
    @NotNull
    public List<PollLink> getLinks(@NotNull Portal portal) {
        // The link list is weighed by its size in the list cache. It is wrapped unmodifiable
        // because every caller for the portal shares it.
        return linksByPortal.get(portal.getId(), k -> Collections.unmodifiableList(backend.getLinks(portal)));
    }

    @Override
    @NotNull
    public Map<Integer, List<String>> getLinkedPortals(List<Integer> pollIds) {
        return backend.getLinkedPortals(pollIds);
    }

    @Override
    public void removeAll() {
        backend.removeAll();
        invalidateCache();
    }

    @Override
    public void invalidateCache() {
        byId.invalidateAll();
        linksByPortal.invalidateAll();
    }
}
