/*
 * Copies one portal's configuration rows into another existing portal: property groups and
 * properties, messages, tariff links, schedules, portal resources and resource links. Each copy is
 * an INSERT ... SELECT that reads the source portal's rows and writes them under the destination
 * portal id. Schedules are copied before resources and resource links, because those rows refer to
 * schedules. An old-to-new schedule id map, built by pairing both portals' schedule ids in id
 * order, is used to repoint the copied rows, and a check then rejects any row that points at
 * another portal's schedule. execute runs on the given context without starting a transaction of
 * its own.
 */
package org.cyberix.portal.database.impl.jooq;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.portal.database.impl.jooq.generated.tables.Messages;
import org.cyberix.portal.database.impl.jooq.generated.tables.PortalResources;
import org.cyberix.portal.database.impl.jooq.generated.tables.Portals;
import org.cyberix.portal.database.impl.jooq.generated.tables.Properties;
import org.cyberix.portal.database.impl.jooq.generated.tables.PropertyGroups;
import org.cyberix.portal.database.impl.jooq.generated.tables.ResourceLinks;
import org.cyberix.portal.database.impl.jooq.generated.tables.Schedules;
import org.cyberix.portal.database.impl.jooq.generated.tables.TariffLinks;
import org.jooq.BatchBindStep;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.Record2;
import org.jooq.Record3;
import org.jooq.Record4;
import org.jooq.Record5;
import org.jooq.Record6;
import org.jooq.Record7;
import org.jooq.Select;
import org.jooq.SelectConditionStep;
import org.jooq.Table;
import org.jooq.impl.DSL;

class PortalCloning {
    private static final Schedules SCHEDULES = Schedules.SCHEDULES;

    private final DSLContext context;
    private final int srcPortalId;
    private final int dstPortalId;

    PortalCloning(DSLContext context, int srcPortalId, int dstPortalId) {
        this.context = context;
        this.srcPortalId = srcPortalId;
        this.dstPortalId = dstPortalId;
    }

    void execute() {
        // Both portals must exist before anything is copied. DaoUtils.assertNotZero is given each
        // count together with the portal id.
        checkExists(srcPortalId);
        checkExists(dstPortalId);
        cloneProperties();
        cloneMessages();
        cloneTariffLinks();
        cloneResources();
    }

    private void checkExists(int portalId) {
        Portals table = Portals.PORTALS;

        int count = context
                .select(DSL.count())
                .from(table)
                .where(table.ID.eq(portalId))
                .fetchSingle()
                .value1();

        DaoUtils.assertNotZero(count, portalId);
    }

    private void cloneProperties() {
        PropertyGroups propGroups = PropertyGroups.PROPERTY_GROUPS;
        // Two aliases of the group table: pg for the source groups and pg2 for the newly created
        // destination groups.
        PropertyGroups pg = propGroups.as("pg");
        PropertyGroups pg2 = propGroups.as("pg2");
        Properties props = Properties.PROPERTIES;

        Select<Record2<Integer, String>> newGroupRows = context
                .select(DSL.val(dstPortalId), pg.MODULE_NAME)
                .from(pg)
                .where(pg.PORTAL_ID.eq(srcPortalId));

        // Groups are created first, so their new ids exist for the property copy below.
        context
                .insertInto(propGroups, propGroups.PORTAL_ID, propGroups.MODULE_NAME)
                .select(newGroupRows)
                .execute();

        // Each source property is attached to the destination group that has the same module name.
        // Example: a property in the source's mail group goes to the destination's mail group
        // created just above.
        Select<Record3<Integer, String, byte[]>> newRows = context
                .select(pg2.ID, props.NAME, props.VALUE)
                .from(pg)
                .join(props).on(props.GROUP_ID.eq(pg.ID))
                .join(pg2).on(pg2.MODULE_NAME.eq(pg.MODULE_NAME))
                .where(pg.PORTAL_ID.eq(srcPortalId))
                .and(pg2.PORTAL_ID.eq(dstPortalId));

        context
                .insertInto(props, props.GROUP_ID, props.NAME, props.VALUE)
                .select(newRows)
                .execute();
    }

    private void cloneMessages() {
        Messages msg = Messages.MESSAGES;

        // Only the portal id changes. Language, name and text are copied unchanged.
        Select<Record4<Integer, String, String, String>> newRows = context
                .select(DSL.val(dstPortalId), msg.LANG, msg.NAME, msg.TEXT)
                .from(msg)
                .where(msg.PORTAL_ID.eq(srcPortalId));

        context
                .insertInto(msg, msg.PORTAL_ID, msg.LANG, msg.NAME, msg.TEXT)
                .select(newRows)
                .execute();
    }

    private void cloneTariffLinks() {
        TariffLinks table = TariffLinks.TARIFF_LINKS;

        // Code, display name, priority and predicate are copied unchanged under the destination
        // portal id.
        Select<Record5<Integer, String, String, Integer, String>> newRows = context
                .select(DSL.val(dstPortalId), table.CODE, table.DISPLAY_NAME, table.PRIORITY, table.PREDICATE)
                .from(table)
                .where(table.PORTAL_ID.eq(srcPortalId));

        context
                .insertInto(table, table.PORTAL_ID, table.CODE, table.DISPLAY_NAME, table.PRIORITY, table.PREDICATE)
                .select(newRows)
                .execute();
    }

    private void cloneResources() {
        // Schedules come first. The resulting map from source to destination schedule ids is then
        // applied to both resource tables.
        Map<Integer, Integer> clonedSchedules = cloneSchedules();

        clonePortalResources(clonedSchedules);
        cloneResourceLinks(clonedSchedules);
    }

    private Map<Integer, Integer> cloneSchedules() {
        Schedules table = SCHEDULES;

        // Rows are selected in source id order, so the copies are inserted in that order, which
        // the pairing below depends on.
        Select<Record3<Integer, String, String>> newRows = context
                .select(DSL.val(dstPortalId), table.NAME, table.SPANS)
                .from(table)
                .where(table.PORTAL_ID.eq(srcPortalId))
                .orderBy(table.ID);

        context
                .insertInto(table, table.PORTAL_ID, table.NAME, table.SPANS)
                .select(newRows)
                .execute();

        // Destination ids are read after the insert, so they include any schedules the destination
        // already had. In that case the sizes differ and the copy fails.
        List<Integer> srcSchedules = getSchedulesIds(srcPortalId);
        List<Integer> dstSchedules = getSchedulesIds(dstPortalId);

        if (srcSchedules.size() != dstSchedules.size()) {
            throw new IllegalStateException("Schedules lists differ in size");
        }

        // Source and copied schedules are paired by their id order
        Map<Integer, Integer> result = new HashMap<>(srcSchedules.size());

        for (int i = 0; i < srcSchedules.size(); i++) {
            // Example: source ids [4, 9] and destination ids [20, 21] give 4→20 and 9→21.
            result.put(srcSchedules.get(i), dstSchedules.get(i));
        }

        return result;
    }

    private List<Integer> getSchedulesIds(int portalId) {
        Schedules table = SCHEDULES;

        return context
                .select(table.ID)
                .from(table)
                .where(table.PORTAL_ID.eq(portalId))
                .orderBy(table.ID)
                .fetch(table.ID);
    }

    private void clonePortalResources(Map<Integer, Integer> newSchedules) {
        PortalResources table = PortalResources.PORTAL_RESOURCES;

        // Rows are copied with their source schedule ids and update time. The schedule ids are
        // rewritten afterwards by updateScheduleReferences.
        Select<Record7<Integer, String, String, Integer, String, byte[], Timestamp>> newRows = context
                .select(
                        DSL.val(dstPortalId),
                        table.LINK_NAME,
                        table.LANG,
                        table.SCHEDULE_ID,
                        table.MIME_TYPE,
                        table.CONTENT,
                        table.UPDATED
                )
                .from(table)
                .where(table.PORTAL_ID.eq(srcPortalId));

        context
                .insertInto(
                        table,
                        table.PORTAL_ID,
                        table.LINK_NAME,
                        table.LANG,
                        table.SCHEDULE_ID,
                        table.MIME_TYPE,
                        table.CONTENT,
                        table.UPDATED
                )
                .select(newRows)
                .execute();

        updateScheduleReferences(newSchedules, table, table.SCHEDULE_ID, table.PORTAL_ID);
    }

    private void cloneResourceLinks(Map<Integer, Integer> newSchedules) {
        ResourceLinks table = ResourceLinks.RESOURCE_LINKS;

        // As with portal resources, schedule ids are copied from the source and remapped
        // afterwards. The resource id is copied as it is.
        SelectConditionStep<Record6<Integer, Integer, String, String, Integer, String>> newRows = context
                .select(
                        DSL.val(dstPortalId),
                        table.RESOURCE_ID,
                        table.NAME,
                        table.LANG,
                        table.SCHEDULE_ID,
                        table.PARAMS
                )
                .from(table)
                .where(table.PORTAL_ID.eq(srcPortalId));

        context
                .insertInto(
                        table,
                        table.PORTAL_ID,
                        table.RESOURCE_ID,
                        table.NAME,
                        table.LANG,
                        table.SCHEDULE_ID,
                        table.PARAMS
                )
                .select(newRows)
                .execute();

        updateScheduleReferences(newSchedules, table, table.SCHEDULE_ID, table.PORTAL_ID);
    }

    /**
     * Rewrites schedule ids in the destination portal's rows of the given table, from source ids
     * to their copies. It then checks that no row of either portal points at a schedule of another
     * portal.
     */
    private void updateScheduleReferences(
            Map<Integer, Integer> newSchedules,
            Table<?> table,
            Field<Integer> scheduleField,
            Field<Integer> portalField
    ) {
        // The zeros are bind placeholders, replaced per batch entry
        BatchBindStep scheduleUpdateBatch = context.batch(
                context.update(table)
                        .set(scheduleField, 0)
                        .where(scheduleField.eq(0))
                        .and(portalField.eq(0))
        );

        // The bind order follows the statement: the new schedule for SET, the old schedule for the
        // first WHERE, and the destination portal for the second. Example: the entry 4→20 changes
        // destination rows with schedule 4 to schedule 20.
        newSchedules.forEach((oldSchedule, newSchedule) -> {
            scheduleUpdateBatch.bind(newSchedule, oldSchedule, dstPortalId);
        });

        scheduleUpdateBatch.execute();

        checkScheduleReferences(table, scheduleField, portalField);
    }

    private void checkScheduleReferences(
            Table<?> table,
            Field<Integer> scheduleField,
            Field<Integer> portalField
    ) {
        // Counts rows of either portal that join to a schedule whose portal differs from the row's
        // own. Rows whose schedule id matches no schedule drop out of the inner join.
        int illegalScheduleCount = context
                .select(DSL.count())
                .from(table)
                .join(SCHEDULES).on(SCHEDULES.ID.eq(scheduleField))
                .where(portalField.in(srcPortalId, dstPortalId))
                .and(SCHEDULES.PORTAL_ID.ne(portalField))
                .fetchOne()
                .value1();

        if (illegalScheduleCount > 0) {
            throw new IllegalStateException("Illegal schedule links found");
        }
    }
}
