/*
 * Reads and replaces the links from portal places to gallery resources; each row carries a
 * resource id, an optional schedule id and a params string. Every read goes through fetch, so
 * results are always ordered by id, and every place filter is built by keyCondition. There are two
 * ways to replace links. One rewrites all schedules of a place with empty params, and the other
 * rewrites one schedule with params per resource. Both delete and then insert in one transaction.
 */
package org.cyberix.portal.database.impl.jooq;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.impl.jooq.generated.tables.ResourceLinks;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.ResourceLinksRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * Data access for the links of portal places to gallery resources, keyed by portal, link name
 * value and language tag. The links of a key keep the order they were stored in (their ids).
 */
public class ResourceLinksDaoImpl implements ResourceLinksDao {

    private static final ResourceLinks RESOURCE_LINKS = ResourceLinks.RESOURCE_LINKS;

    /**
     * Params of a link set without any.
     */
    private static final String NO_PARAMS = "{}";

    private final DSLContext context;

    public ResourceLinksDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public List<ResourceLink> get(LinkKey key) {
        return fetch(keyCondition(key));
    }

    @Override
    @NotNull
    public List<ResourceLink> getAll(int portalId, PortalLanguage language) {
        // Matches every link name and every schedule of the portal and language.
        return fetch(RESOURCE_LINKS.PORTAL_ID.eq(portalId).and(RESOURCE_LINKS.LANG.eq(language.getTag())));
    }

    @Override
    @NotNull
    public List<ResourceLink> getAll(int portalId, PortalLanguage language, @Nullable Integer scheduleId) {
        // The same as the previous method but narrowed to one schedule; a null schedule id goes
        // through DaoUtils.eqOrNull.
        return fetch(RESOURCE_LINKS.PORTAL_ID.eq(portalId)
                .and(RESOURCE_LINKS.LANG.eq(language.getTag()))
                .and(DaoUtils.eqOrNull(RESOURCE_LINKS.SCHEDULE_ID, scheduleId)));
    }

    @Override
    @NotNull
    public List<ResourceLink> getAll(int resourceId) {
        // Finds every place, in any portal, that links to this resource.
        return fetch(RESOURCE_LINKS.RESOURCE_ID.eq(resourceId));
    }

    @Override
    @NotNull
    public List<ResourceLink> getAll(Collection<Integer> resourceIds) {
        // The collection becomes an IN list over resource ids.
        return fetch(RESOURCE_LINKS.RESOURCE_ID.in(resourceIds));
    }

    @Override
    public void set(LinkKey key, List<Pair<Integer, Integer>> resourceBySchedule) {
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // Every row of the key is deleted, whatever its schedule, so this overload replaces
            // the whole place.
            txContext.deleteFrom(RESOURCE_LINKS).where(keyCondition(key)).execute();
            for (Pair<Integer, Integer> pair : resourceBySchedule) {
                // Each pair holds the schedule id on the left and the resource id on the right,
                // the reverse of the other overload; e.g. (5, 42) links resource 42 under schedule
                // 5 with params "{}".
                insert(txContext, key, pair.getRight(), pair.getLeft(), NO_PARAMS);
            }
        });
    }

    @Override
    public void set(LinkKey key, List<Pair<Integer, String>> resourcesByParams, @Nullable Integer scheduleId) {
        context.transaction(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // Only rows of this schedule are deleted, so links of the key's other schedules stay
            // in place.
            txContext
                    .deleteFrom(RESOURCE_LINKS)
                    .where(keyCondition(key))
                    .and(DaoUtils.eqOrNull(RESOURCE_LINKS.SCHEDULE_ID, scheduleId))
                    .execute();
            for (Pair<Integer, String> pair : resourcesByParams) {
                // Here the left is the resource id and the right its params string, all under the
                // given schedule.
                insert(txContext, key, pair.getLeft(), scheduleId, pair.getRight());
            }
        });
    }

    @Override
    public void remove(LinkKey key, @Nullable Integer scheduleId) {
        // Removes the links of one schedule; links of other schedules stay.
        context
                .deleteFrom(RESOURCE_LINKS)
                .where(keyCondition(key))
                .and(DaoUtils.eqOrNull(RESOURCE_LINKS.SCHEDULE_ID, scheduleId))
                .execute();
    }

    private List<ResourceLink> fetch(Condition condition) {
        return context
                .selectFrom(RESOURCE_LINKS)
                .where(condition)
                .orderBy(RESOURCE_LINKS.ID)
                .fetch(ResourceLinksDaoImpl::linkFromRecord);
    }

    /**
     * Both set overloads pass their transaction's context here, so these inserts roll back
     * together with the delete.
     */
    private static void insert(DSLContext context, LinkKey key, int resourceId, @Nullable Integer scheduleId, String params) {
        context
                .insertInto(RESOURCE_LINKS)
                .set(new ResourceLinksRecord()
                        .setResourceId(resourceId)
                        .setPortalId(key.getPortalId())
                        .setName(key.getName().value())
                        .setLang(key.getLanguage().getTag())
                        .setScheduleId(scheduleId)
                        .setParams(params))
                .execute();
    }

    private static Condition keyCondition(LinkKey key) {
        return RESOURCE_LINKS.PORTAL_ID.eq(key.getPortalId())
                .and(RESOURCE_LINKS.NAME.eq(key.getName().value()))
                .and(RESOURCE_LINKS.LANG.eq(key.getLanguage().getTag()));
    }

    private static ResourceLink linkFromRecord(ResourceLinksRecord record) {
        LinkKey key = new LinkKey(
                record.getPortalId(),
                LinkName.byValue(record.getName()),
                PortalLanguage.byTag(record.getLang()));
        // Params are passed through as the stored string; the update time is read from the row
        // because insert never sets it.
        return new ResourceLink(
                record.getId(),
                key,
                record.getResourceId(),
                record.getScheduleId(),
                record.getParams(),
                record.getUpdated().toInstant());
    }
}
