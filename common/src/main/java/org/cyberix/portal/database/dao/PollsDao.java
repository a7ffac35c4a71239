package org.cyberix.portal.database.dao;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.PollFilter;
import org.cyberix.portal.core.queries.FetchResult;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Опросы и их привязки к порталам.
 */
public interface PollsDao {

    /**
     * Throws EntityNotFoundException when there is no poll with this id.
     */
    @NotNull
    Poll get(int id);

    /**
     * Throws EntityNotFoundException naming every id of no poll.
     */
    @NotNull
    List<Poll> getAll(@NotNull Collection<Integer> ids);

    @NotNull
    Optional<Poll> find(int id);

    @NotNull
    FetchResult<Poll> findAll(@NotNull PollFilter filter);

    /**
     * Stores a new poll (null id) or changes the stored one; returns its id.
     */
    int save(@NotNull Poll poll);

    void delete(int id);

    /**
     * Replaces the portal's poll links.
     */
    void saveLinks(@NotNull Portal portal, @Nullable List<PollLink> links);

    @NotNull
    List<PollLink> getLinks(@NotNull Portal portal);

    /**
     * Names of the portals each poll is linked to, keyed by poll id.
     */
    @NotNull
    Map<Integer, List<String>> getLinkedPortals(List<Integer> pollIds);

    void removeAll();
}
