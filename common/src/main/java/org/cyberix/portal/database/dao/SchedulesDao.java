package org.cyberix.portal.database.dao;

import java.util.List;

import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Расписания порталов, named uniquely within a portal.
 */
public interface SchedulesDao {

    /**
     * Throws EntityNotFoundException when there is no schedule with this id.
     */
    @NotNull
    Schedule get(int id);

    @Nullable
    Schedule get(int portalId, String name);

    @NotNull
    List<Schedule> getAll(int portalId);

    @NotNull
    Schedule create(int portalId, String name, WeekSchedule weekSchedule);

    void edit(int id, String name, WeekSchedule weekSchedule);

    /**
     * Deletes the schedule and every resource, link and poll link under it.
     */
    void delete(int id);
}
