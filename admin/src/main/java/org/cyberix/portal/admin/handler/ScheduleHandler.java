/*
 * Manages a portal's weekly schedules for the admin UI. handle reads "command" (default "get") and
 * "id" (default -1) and sends the request to set, get_ids, get or remove. It then writes the JSON
 * result to the response. set creates a schedule when id is -1 and otherwise edits one after
 * confirming it belongs to the requesting portal. set and remove check write authority on the
 * scheduler first and invalidate the affected portal caches after changing data. get and remove
 * refuse a schedule whose portal id differs from the request's portal.
 */
package org.cyberix.portal.admin.handler;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.EpcCons;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Обработчик запросов на управление недельными расписаниями портала
 *
 */
@AsyncHandler(action = "schedule")
public class ScheduleHandler extends AbstractConstructorHandler {

    /**
     * Used only when writing the response fails.
     */
    private static final Logger logger = LogManager.getFormatterLogger(ScheduleHandler.class);

    /**
     * Интерфейс доступа к недельным расписаниям портала
     */
    private final SchedulesDao schedulesDao;

    /**
     * класс - обертка для управления виртуальными порталами
     */
    private final PortalService portalService;

    /**
     * Логер действий пользователя
     */
    private final UserActionsLogger userActionsLogger;

    /**
     * Конструктор
     * @param portalDatabase строитель шлюза доступа к базе данных портальных сущностей
     * @param portalService класс - обертка для управления виртуальными порталами
     * @param userActionsLogger Логер действий пользователя
     */
    public ScheduleHandler(PortalDatabase portalDatabase,
                           PortalService portalService,
                           UserActionsLogger userActionsLogger) {
        super(portalDatabase);

        // The schedules DAO is taken from the gateway once and reused for lookups, creation, edits
        // and deletion.
        this.schedulesDao = portalDatabase.getSchedules();
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }

    //Записывает или редактирует недельное расписание
    private JSONObject handleSet(HttpServletRequest request, int id) throws CyberixException {
        Portal portal = getPortal(request);
        int portalId = portal.getId();
        // Authority is checked before name validation and JSON parsing, so a refused request never
        // reaches the DAO.
        AuthorityTools.checkWriteAuthority(Authorities.PORTAL_SCHEDULER, portal);

        //проверяет наличие имени, его уникальность и непревышение 100 символов
        String name = request.getParameter("name");
        // The current id is passed in so an edit may keep its own name. If schedule 5 already has
        // the name "Night", editing schedule 5 to "Night" passes, but the check fails if schedule
        // 7 holds it.
        validateScheduleName(portalId, id, name);

        // A missing "data" parameter becomes "{}". Text that is not valid JSON makes the
        // JSONObject constructor throw a JSONException.
        String data = ObjectUtils.defaultIfNull(request.getParameter("data"), "{}");
        JSONObject scheduleJson = new JSONObject(data);
        WeekSchedule weekSchedule = WeekSchedule.fromJson(scheduleJson);

        // -1 is also the default handle uses when "id" is absent or not a number, so such requests
        // create a new schedule.
        if (id == -1) {
            Schedule schedule = this.schedulesDao.create(portalId, name, weekSchedule);
            // id is replaced with the newly assigned one so the response reports the created
            // schedule.
            id = schedule.getId();
            this.userActionsLogger.log(PortalAction.SCHEDULE_CREATE, portal, "schedule-name:" + name);
        } else {
            // Ownership is checked before edit so a portal cannot overwrite another portal's
            // schedule.
            checkScheduleAccess(id, portal);
            this.schedulesDao.edit(id, name, weekSchedule);
            this.userActionsLogger.log(PortalAction.SCHEDULE_EDIT, portal, "schedule-name:" + name);
        }

        //сброс кэша расписаний
        this.portalService.invalidateCache(PortalCache.SCHEDULES);

        JSONObject result = new JSONObject();
        // Response shape is {"data":{"id":N},"success":true}.
        result.put("data", new JSONObject().put("id", id));
        result.put("success", true);
        return result;
    }

    //Получает идентификаторы и имена к расписаниям данного портала.
    private JSONObject handleGetIds(HttpServletRequest request) throws MessageException {
        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        Portal portal = getPortal(request);
        // Only schedules stored under the requesting portal's id are listed.
        List<Schedule> schedules = this.schedulesDao.getAll(portal.getId());
        for (Schedule schedule: schedules) {
            JSONObject object = new JSONObject();
            object.put("name", schedule.getName());
            object.put("id", schedule.getId());
            array.put(object);
        }
        result.put("data", array);
        result.put("success", true);
        return result;
    }

    //Получает параметры данного расписания.
    private JSONObject handleGet(int id) {
        // The caller is expected to have checked access; handle calls checkScheduleAccess before
        // this.
        Schedule schedule = this.schedulesDao.get(id);
        JSONObject result = new JSONObject();
        // The week schedule's JSON form is sent under the key "spans".
        JSONObject weekSchedule = schedule.getWeekSchedule().toJson();
        result.put("id", schedule.getId());
        result.put("name", schedule.getName());
        result.put("spans", weekSchedule);
        result.put("success", true);
        return result;
    }

    //Удаляет данное расписание.
    private JSONObject handleRemove(HttpServletRequest request, int id) throws CyberixException {
        Portal portal = getPortal(request);
        AuthorityTools.checkWriteAuthority(Authorities.PORTAL_SCHEDULER, portal);
        // The schedule is loaded before deletion so its name is still available for the action log
        // afterwards.
        Schedule schedule = checkScheduleAccess(id, portal);

        this.schedulesDao.delete(id);
        //сброс кэшей ресурсов, их привязок и расписаний
        this.portalService.invalidateCache(PortalCache.RESOURCES);
        this.portalService.invalidateCache(PortalCache.RESOURCE_LINKS);
        this.portalService.invalidateCache(PortalCache.SCHEDULES);

        JSONObject result = new JSONObject();
        result.put("success", true);
        this.userActionsLogger.log(PortalAction.SCHEDULE_DELETE, portal, "schedule-name: " + schedule.getName());
        return result;
    }

    //проверяет наличие имени, его уникальность и непревышение 100 символов
    private void validateScheduleName(int portalId, int scheduleId, String name) throws MessageException {
        // isEmpty rejects null and "", but a name made only of spaces gets past this check.
        if (StringUtils.isEmpty(name)) {
            throw new MessageException("Param 'name' can not be null!");
        }
        // Length is counted in UTF-16 chars, compared against the shared constant.
        if (name.length() > EpcCons.MAX_SCHEDULE_NAME_LENGTH) {
            throw new MessageException("Schedule name is too long");
        }
        // Names are looked up per portal, so uniqueness holds only within one portal.
        Schedule schedule = this.schedulesDao.get(portalId, name);
        if (schedule != null && scheduleId != schedule.getId()) {
            throw new MessageException(MessageService.getMessage("schedule.name_used"));
        }
    }

    private Schedule checkScheduleAccess(int scheduleId, Portal portal) throws MessageException {
        Schedule schedule = this.schedulesDao.get(scheduleId);
        // Schedules are matched by portal id. A schedule from another portal causes a
        // MessageException instead of being returned.
        if (schedule.getPortalId() != portal.getId()) {
            throw new MessageException("This schedule belongs to another portal");
        }
        return schedule;
    }

    @Override
    public Void handle(ServletRequestAttributes requestAttributes) throws CyberixException {
        HttpServletRequest request = requestAttributes.getRequest();
        HttpServletResponse response = requestAttributes.getResponse();
        // A request without "command" is treated as "get".
        String command = ObjectUtils.defaultIfNull(request.getParameter("command"), "get");
        // Non-numeric or absent ids become -1, which handleSet reads as "create".
        int id = NumberUtils.toInt(request.getParameter("id"), -1);
        JSONObject result;
        switch (command) {
            case "set":
                result = this.handleSet(request, id);
                break;
            case "get_ids":
                result = this.handleGetIds(request);
                break;
            case "get":
                // Access is checked here, in handle, since handleGet itself does no check.
                checkScheduleAccess(id, getPortal(request));
                result = this.handleGet(id);
                break;
            case "remove":
                result = this.handleRemove(request, id);
                break;
            default:
                // An unknown command is not an exception: a {"success":false} body with an error
                // text is written like a normal result.
                result = new JSONObject()
                        .put("success", false)
                        .put("error", "Unknown action command");
        }
        try {
            result.write(response.getWriter());
        } catch (Exception e) {
            logger.error("System error", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
        return null;
    }
}
