/*
 * Immutable Lombok value that ties a named week schedule to one portal by its id.
 */
package org.cyberix.portal.core;

import lombok.Value;
import org.cyberix.portal.core.schedule.WeekSchedule;

/**
 * Именованное расписание портала.
 */
@Value
public class Schedule {
    int id;
    int portalId;
    String name;
    WeekSchedule weekSchedule;
}
