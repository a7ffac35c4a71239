package org.cyberix.portal.database.dao;

import java.util.List;

import org.cyberix.portal.core.TariffLink;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Тарифы, привязанные к порталам.
 */
public interface TariffLinksDao {

    /**
     * The portal's tariffs in their order (priority, then code).
     */
    @NotNull
    List<TariffLink> getLinks(int portalId);

    @Nullable
    TariffLink getTariffLink(int portalId, String code);

    /**
     * Replaces the portal's tariffs with the given ones.
     */
    void setLinks(int portalId, List<TariffLink> links);

    /**
     * Ids of the portals the tariff is linked to.
     */
    @NotNull
    List<Integer> getPortalIds(String code);
}
