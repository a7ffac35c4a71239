/*
 * Reads and replaces the tariffs linked to a portal in the tariff links table through jOOQ.
 * setLinks swaps a portal's whole list in one transaction, while the readers fetch the list in
 * priority order, a single link by code, or the portals using a code. linkFromRecord builds each
 * TariffLink from its code and display name, then sets the priority and predicate.
 */
package org.cyberix.portal.database.impl.jooq;

import java.util.List;

import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.database.impl.jooq.generated.tables.TariffLinks;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.TariffLinksRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Data access for the tariffs linked to portals.
 */
public class TariffLinksDaoImpl implements TariffLinksDao {

    private static final TariffLinks TARIFF_LINKS = TariffLinks.TARIFF_LINKS;

    private final DSLContext context;

    public TariffLinksDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public List<TariffLink> getLinks(int portalId) {
        // Ordered by priority, then code, so links of equal priority still come in a fixed order.
        return context
                .selectFrom(TARIFF_LINKS)
                .where(TARIFF_LINKS.PORTAL_ID.eq(portalId))
                .orderBy(TARIFF_LINKS.PRIORITY, TARIFF_LINKS.CODE)
                .fetch(TariffLinksDaoImpl::linkFromRecord);
    }

    @Override
    @Nullable
    public TariffLink getTariffLink(int portalId, String code) {
        // The portal and code pair is a unique key, so at most one row matches; none gives null.
        return context
                .selectFrom(TARIFF_LINKS)
                .where(TARIFF_LINKS.PORTAL_ID.eq(portalId))
                .and(TARIFF_LINKS.CODE.eq(code))
                .fetchOptional()
                .map(TariffLinksDaoImpl::linkFromRecord)
                .orElse(null);
    }

    @Override
    public void setLinks(int portalId, List<TariffLink> links) {
        // Delete then insert in one transaction. An empty list clears the portal's links, and a
        // list repeating a code breaks the unique key, which rolls back to the old links.
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            txContext
                    .deleteFrom(TARIFF_LINKS)
                    .where(TARIFF_LINKS.PORTAL_ID.eq(portalId))
                    .execute();
            for (TariffLink link : links) {
                txContext
                        .insertInto(TARIFF_LINKS)
                        .set(new TariffLinksRecord()
                                .setPortalId(portalId)
                                .setCode(link.getCode())
                                .setDisplayName(link.getDisplayName())
                                .setPriority(link.getPriority())
                                .setPredicate(link.getPredicate()))
                        .execute();
            }
        });
    }

    @Override
    @NotNull
    public List<Integer> getPortalIds(String code) {
        // Only portal ids are read; the order of the list is not set by the query.
        return context
                .select(TARIFF_LINKS.PORTAL_ID)
                .from(TARIFF_LINKS)
                .where(TARIFF_LINKS.CODE.eq(code))
                .fetch(TARIFF_LINKS.PORTAL_ID);
    }

    /**
     * Priority and predicate are set after construction, as the constructor takes only the code
     * and display name.
     */
    private static TariffLink linkFromRecord(TariffLinksRecord record) {
        TariffLink link = new TariffLink(record.getCode(), record.getDisplayName());
        link.setPriority(record.getPriority());
        link.setPredicate(record.getPredicate());
        return link;
    }
}
