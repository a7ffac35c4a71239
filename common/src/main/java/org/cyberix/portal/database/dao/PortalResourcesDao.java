package org.cyberix.portal.database.dao;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.PortalKey;
import org.cyberix.portal.core.resource.TextContent;
import org.jetbrains.annotations.NotNull;

/**
 * Текстовые ресурсы порталов (pages, styles, redirect URLs). A link key may hold several, each
 * shown under its schedule, or always when it has none.
 */
public interface PortalResourcesDao {

    /**
     * Throws EntityNotFoundException when there is no resource with this id.
     */
    @NotNull
    PortalResource get(int id);

    /**
     * The resources of the key in the order they were stored.
     */
    @NotNull
    List<PortalResource> get(LinkKey key);

    /**
     * Every resource of the portal in the language.
     */
    @NotNull
    List<PortalResource> getAll(PortalKey key);

    /**
     * Replaces the resources of the key with one content without schedule.
     */
    default void set(LinkKey key, TextContent content) {
        set(key, Collections.singletonList(Pair.of(null, content)));
    }

    /**
     * Replaces the resources of the key with the contents, each under its schedule id (left,
     * null for none).
     */
    void set(LinkKey key, List<Pair<Integer, TextContent>> contentBySchedule);

    void remove(LinkKey key);
}
