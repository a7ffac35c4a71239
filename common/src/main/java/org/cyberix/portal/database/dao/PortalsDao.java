package org.cyberix.portal.database.dao;

import java.util.Collections;
import java.util.List;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.portal.PortalQuery;
import org.cyberix.portal.core.portal.PortalSortField;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Виртуальные порталы. A list by scopes holds the portals in or below any of the scopes.
 */
public interface PortalsDao {

    /**
     * Throws EntityNotFoundException when there is no portal with this id.
     */
    @NotNull
    Portal get(int id);

    @Nullable
    Portal findByName(String name);

    @NotNull
    default List<Portal> getAll(AccessScope scope) {
        return getAll(Collections.singletonList(scope));
    }

    @NotNull
    List<Portal> getAll(List<AccessScope> scopes);

    int count(List<AccessScope> scopes);

    /**
     * Names of the portals with the given ids.
     */
    @NotNull
    List<String> getNames(List<Integer> ids);

    @NotNull
    FetchResult<Portal> getList(FetchPage page, PortalQuery query, @Nullable Sort<PortalSortField> sort);

    /**
     * At most rowLimit portals that have no tariff links, with the count of all such portals.
     */
    @NotNull
    default FetchResult<Portal> getAllWithoutTariffs(AccessScope scope, int rowLimit) {
        return getAllWithoutTariffs(Collections.singletonList(scope), rowLimit);
    }

    @NotNull
    FetchResult<Portal> getAllWithoutTariffs(List<AccessScope> scopes, int rowLimit);

    /**
     * A portal with no settings, messages or resources.
     */
    @NotNull
    Portal createEmpty(String name, AccessScope scope);

    /**
     * A portal with copies of the settings, messages, tariff links, schedules and resources of the
     * portal srcPortalId.
     */
    @NotNull
    Portal createClone(int srcPortalId, String name, AccessScope scope);

    /**
     * Changes the name and scope of the portal with the id of the given one.
     */
    void edit(Portal portal);

    /**
     * Deletes the portal with everything bound to it; false when there was no such portal.
     */
    boolean delete(int id);
}
