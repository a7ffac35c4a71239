/*
 * Stops requests that fall outside the portal's working hours by throwing
 * PageOutOfServiceException. It runs only when WrapRequest asks for checks, and it does nothing
 * when the vp-config property WORK_SCHEDULE is not set. The week schedule is tested against the
 * current time in a zone chosen from the router session's AP domain, which is read from the HTTP
 * session.
 */
package org.cyberix.portal.app.pipeline.stages;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.pipeline.PreHandleStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.storage.LocationTimezoneStorage;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.exception.PageOutOfServiceException;
import org.cyberix.portal.object.RouterSession;
import org.springframework.stereotype.Component;

/**
 * <p> Проверка расписания. Если сейчас выключено, то выдать {@link PageOutOfServiceException} </p>
 * <p> Может быть отключено с {@link WrapRequest#performChecks()} </p>
 */
@Component
public class OutOfServiceCheck implements PreHandleStage {
    private final PropertiesDao propertiesDao;
    private final LocationTimezoneStorage timezoneStorage;
    private final SchedulesDao schedulesDao;

    public OutOfServiceCheck(final PortalDatabase database, final LocationTimezoneStorage timezoneStorage) {
        this.propertiesDao = database.getProperties();
        this.schedulesDao = database.getSchedules();
        this.timezoneStorage = timezoneStorage;
    }

    @Override
    public void preprocess(final HttpServletRequest request, final WrapRequest annotation) {
        // With checks disabled, no property, schedule or session lookup happens at all.
        if (!annotation.performChecks()) {
            return;
        }

        final Portal portal = PortalLoad.getPortal(request);
        final Values vpConfig = propertiesDao.getProperties(Module.VP_CONFIG, portal.getId());

        // This uses get rather than getOrDefault: when no schedule id is stored, the portal is
        // treated as always in service.
        final Integer workScheduleId = vpConfig.get(ConfigProperties.WORK_SCHEDULE);
        if (workScheduleId == null) {
            return;
        }

        // The id is resolved to a stored schedule; only its weekly part is used.
        final WeekSchedule weekSchedule = schedulesDao.get(workScheduleId).getWeekSchedule();

        final RouterSession session = RouterSession.forHttpSession(request.getSession());
        // The zone follows the access point domain, with a fallback when the storage has no entry
        // for it, so hours are judged in the local time of that site.
        final ZoneId timezone = timezoneStorage.getWithFallback(session.getApDomain());
        final ZonedDateTime zonedDateTime = ZonedDateTime.now(timezone);

        // The zoned time is reduced to a local date-time, so the schedule is read as wall-clock
        // time in the chosen zone, whatever the server's own zone is.
        if (!weekSchedule.contains(zonedDateTime.toLocalDateTime())) {
            throw new PageOutOfServiceException();
        }
    }
}
