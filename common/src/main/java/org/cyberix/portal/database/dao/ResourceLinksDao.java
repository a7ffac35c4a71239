package org.cyberix.portal.database.dao;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.resource.LinkKey;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Ссылки мест страниц порталов на ресурсы галереи. A link key may hold several links, each shown
 * under its schedule, or always when it has none.
 */
public interface ResourceLinksDao {

    /**
     * The links of the key in the order they were stored.
     */
    @NotNull
    List<ResourceLink> get(LinkKey key);

    /**
     * Every link of the portal in the language.
     */
    @NotNull
    List<ResourceLink> getAll(int portalId, PortalLanguage language);

    /**
     * The links of the portal in the language under the schedule (null: without schedule).
     */
    @NotNull
    List<ResourceLink> getAll(int portalId, PortalLanguage language, @Nullable Integer scheduleId);

    /**
     * Every link to the resource.
     */
    @NotNull
    List<ResourceLink> getAll(int resourceId);

    /**
     * Every link to any of the resources.
     */
    @NotNull
    List<ResourceLink> getAll(Collection<Integer> resourceIds);

    /**
     * Replaces the links of the key with one link to the resource.
     */
    default void set(LinkKey key, int resourceId) {
        set(key, Collections.singletonList(Pair.of(null, resourceId)));
    }

    /**
     * Replaces the links of the key with links to the resources (right), each under its schedule
     * id (left, null for none).
     */
    void set(LinkKey key, List<Pair<Integer, Integer>> resourceBySchedule);

    /**
     * Replaces the links of the key under the schedule with links to the resources (left), each
     * with its params (right, a JSON object).
     */
    void set(LinkKey key, List<Pair<Integer, String>> resourcesByParams, @Nullable Integer scheduleId);

    /**
     * Removes the links of the key under the schedule (null: without schedule).
     */
    void remove(LinkKey key, @Nullable Integer scheduleId);
}
