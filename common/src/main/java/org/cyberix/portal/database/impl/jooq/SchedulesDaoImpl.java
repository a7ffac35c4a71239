/*
 * Maps portal schedules to and from the schedules table through jOOQ. Rows are read by id, by
 * portal and name, or all for a portal, and each is turned into a Schedule by parsing its spans
 * JSON. create and edit write the week schedule back as JSON text.
 */
package org.cyberix.portal.database.impl.jooq;

import java.util.List;

import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.cyberix.portal.database.impl.jooq.generated.tables.Schedules;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.SchedulesRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.DSLContext;
import org.json.JSONObject;

/**
 * Data access for portal schedules; the spans column holds the JSON form of the week schedule.
 */
public class SchedulesDaoImpl implements SchedulesDao {

    private static final Schedules SCHEDULES = Schedules.SCHEDULES;

    private final DSLContext context;

    public SchedulesDaoImpl(DSLContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public Schedule get(int id) {
        // Throws EntityNotFoundException when no row has the id, unlike the lookup by name, which
        // returns null.
        return context
                .selectFrom(SCHEDULES)
                .where(SCHEDULES.ID.eq(id))
                .fetchOptional()
                .map(SchedulesDaoImpl::scheduleFromRecord)
                .orElseThrow(() -> new EntityNotFoundException("Schedule not found by id: " + id));
    }

    @Override
    @Nullable
    public Schedule get(int portalId, String name) {
        // The portal and name pair is a unique key, so at most one row matches; none gives null.
        return context
                .selectFrom(SCHEDULES)
                .where(SCHEDULES.PORTAL_ID.eq(portalId))
                .and(SCHEDULES.NAME.eq(name))
                .fetchOptional()
                .map(SchedulesDaoImpl::scheduleFromRecord)
                .orElse(null);
    }

    @Override
    @NotNull
    public List<Schedule> getAll(int portalId) {
        // Rows come in id order, which is creation order when ids rise with each insert; a portal
        // with no schedules gives an empty list.
        return context
                .selectFrom(SCHEDULES)
                .where(SCHEDULES.PORTAL_ID.eq(portalId))
                .orderBy(SCHEDULES.ID)
                .fetch(SchedulesDaoImpl::scheduleFromRecord);
    }

    @Override
    @NotNull
    public Schedule create(int portalId, String name, WeekSchedule weekSchedule) {
        // A name already used by the portal breaks the unique key, and the insert fails. The
        // portal id must name an existing portal.
        int id = context
                .insertInto(SCHEDULES, SCHEDULES.PORTAL_ID, SCHEDULES.NAME, SCHEDULES.SPANS)
                .values(portalId, name, weekSchedule.toJson().toString())
                .returning(SCHEDULES.ID)
                .fetchOne()
                .getId();
        // Built from the arguments and the returned id, not read back from the row.
        return new Schedule(id, portalId, name, weekSchedule);
    }

    @Override
    public void edit(int id, String name, WeekSchedule weekSchedule) {
        int updated = context
                .update(SCHEDULES)
                .set(SCHEDULES.NAME, name)
                .set(SCHEDULES.SPANS, weekSchedule.toJson().toString())
                .where(SCHEDULES.ID.eq(id))
                .execute();
        // An update count of zero means no schedule had this id; it goes to DaoUtils.assertNotZero
        // together with the id.
        DaoUtils.assertNotZero(updated, id);
    }

    @Override
    public void delete(int id) {
        // The resources, links and poll links under the schedule go with it by their foreign keys.
        context.deleteFrom(SCHEDULES).where(SCHEDULES.ID.eq(id)).execute();
    }

    /**
     * The spans column must hold a JSON object, as toJson writes it in create and edit.
     */
    private static Schedule scheduleFromRecord(SchedulesRecord record) {
        return new Schedule(
                record.getId(),
                record.getPortalId(),
                record.getName(),
                WeekSchedule.fromJson(new JSONObject(record.getSpans())));
    }
}
