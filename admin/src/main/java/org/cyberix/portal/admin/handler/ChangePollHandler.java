/*
 * Runs poll management commands for a portal: linking polls to it with optional schedules, and
 * creating, editing and deleting polls. handle resolves the portal from the request and checks
 * write authority on portal polls. It then dispatches on the "command" parameter, invalidates the
 * poll cache and writes the command's JSON result to the response. Commands are invoked through
 * self, the Spring proxy injected by setSelf, so the @Transactional annotations on setPollLinks
 * and editPoll take effect; setSelf must have run before handle. Creating, editing and deleting
 * also check the user's access to the poll's scope.
 */
package org.cyberix.portal.admin.handler;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.AuthorityTools;
import org.cyberix.portal.admin.tools.PortalTools;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.statistics.ResetStatisticsSpec;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.database.dao.PollsDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.SystemErrorException;
import org.cyberix.portal.poll.json.PollFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Диспетчер обработки действий БД опросов
 */
@AsyncHandler(action = ChangePollHandler.ACTION)
public class ChangePollHandler extends AbstractConstructorHandler {

    /**
     * Formatter logger: messages below use %s and %d placeholders.
     */
    private static final Logger logger = LogManager.getFormatterLogger();

    /** Фабрика опросов */
    private final PollFactory pollFactory;
    /** DAO опросов */
    private final PollsDao polls;
    /** DAO статистики по опросам */
    private final PollStatDao pollStat;
    /** DAO расписаний опросов */
    private final SchedulesDao schedules;
    /** Набор утилитных методов инструментов, для работы с порталами */
    private final PortalTools portalTools;
    /** Набор служебных методов, для работы с порталами на уровне внутренней работы */
    private final PortalService portalService;

    /**
     * Writes poll create and delete actions to the user actions log.
     */
    private final UserActionsLogger userActionsLogger;

    /** Прокси этого бина, чтобы вызовы команд проходили через @Transactional */
    private ChangePollHandler self;

    /**
     * Конструктор по-умолчанию, сохраняет ссылку на БД
     * @param database      интерфейс доступа к данным
     * @param pollFactory   сохраняет ссылку на фабрику опросов
     * @param portalService набор служебных методов, для работы с порталами на уровне внутренней работы
     * @param userActionsLogger   wrapper для structured logging
     */
    public ChangePollHandler(
        final PortalDatabase database,
        final PollFactory pollFactory,
        final PortalTools portalTools,
        final PortalService portalService,
        final UserActionsLogger userActionsLogger
    ) {
        super(database);

        // DAOs are fetched from the database once and kept for the handler's lifetime.
        this.schedules = database.getSchedules();
        this.polls = database.getPolls();
        this.pollStat = database.getPollStat();
        this.pollFactory = pollFactory;
        this.portalTools = portalTools;
        this.portalService = portalService;
        this.userActionsLogger = userActionsLogger;
    }

    /**
     * Диспечер обработки действий над опросами
     */
    @Override
    public Void handle(final ServletRequestAttributes data) throws CyberixException {
        final HttpServletRequest request = data.getRequest();

        final Portal portal = getPortal(request);

        // Authority is checked before any command runs, so a rejected user changes nothing.
        AuthorityTools.checkWriteAuthority(Authorities.PORTAL_POLLS, portal);

        // If the command throws, the cache is not invalidated and no response is written here.
        final JSONObject result = handleCommand(request, portal);

        portalService.invalidateCache(PortalCache.POLL);

        try {
            result.write(data.getResponse().getWriter());
        } catch (Exception e) {
            logger.error("Failed to write response", e);
            throw new SystemErrorException(e, MessageService.getMessage("error.system"));
        }
        return null;
    }

    /**
     * Определяет, какую команду нужно выполнить, и, при успешном выполнении команды, инициализирует результат
     * @param request запрос
     * @param portal  портал
     * @return инициализированный результат
     */
    @NotNull
    private JSONObject handleCommand(final HttpServletRequest request, final Portal portal) throws CyberixException {
        // A missing command parameter makes the String switch throw NullPointerException, and
        // unrecognised values are logged and turned into a generic system error. Calls go through
        // self so that Spring's proxy wraps them.
        final String command = request.getParameter("command");
        switch (command) {
        case "set":
            return self.setPollLinks(portal, request);
        case "create":
            return self.createPoll(request);
        case "edit":
            return self.editPoll(request);
        case "delete":
            return self.deletePoll(request);
        default:
            logger.error("Unknown poll command: " + command);
            throw new SystemErrorException(null, MessageService.getMessage("error.system"));
        }
    }

    @Transactional
    @NotNull
    public JSONObject setPollLinks(final Portal portal, final HttpServletRequest request) throws CyberixException {
        logger.debug("Handle poll manage command \"set\"");
        // Pairs of poll id and optional schedule id, kept in a set so that repeated pairs can be
        // detected.
        final Set<Pair<@NotNull Integer, @Nullable Integer>> pollsWithSchedules = new HashSet<>();
        // The "polls" parameter must be a JSON array; entries that are not objects are skipped.
        final JSONArray requestData = new JSONArray(request.getParameter("polls"));
        for (final Object requestItem: requestData) {
            if (requestItem instanceof JSONObject) {
                final JSONObject pollJson = (JSONObject) requestItem;
                final int pollId = pollJson.getInt("pollId");
                // scheduleId is optional: a missing or negative value becomes null, meaning the
                // poll is linked without a schedule. For example {"pollId":5} gives (5, null) and
                // {"pollId":5,"scheduleId":3} gives (5, 3).
                final int schedule = pollJson.optInt("scheduleId", -1);
                final Integer scheduleId = schedule > -1 ? schedule : null;
                final String pollName = pollJson.getString("pollName");
                final String scheduleName = pollJson.optString("scheduleName");
                // Only an identical pair is rejected: poll 5 may appear as (5, 3), (5, 4) and (5,
                // null), but a second (5, 3) fails with a message naming the poll and schedule.
                // pollName is required in every entry, while scheduleName defaults to an empty
                // string.
                if (!pollsWithSchedules.add(Pair.of(pollId, scheduleId))) {
                    if (scheduleId != null) {
                        throwError("vppollmanage.poll.already.linked.by.schedule", pollName, scheduleName);
                    } else {
                        throwError("vppollmanage.poll.already.linked.without.schedule", pollName);
                    }
                }
            }
        }

        logger.debug("Save poll links by the following data (poll id => schedule id): %s", pollsWithSchedules);
        final List<PollLink> pollLinks = new ArrayList<>();
        // With no pairs, saveLinks is still called, with an empty list.
        if (!pollsWithSchedules.isEmpty()) {
            // All links from one request share a single update time.
            final Instant updateTime = Instant.now();
            // Polls are loaded in one batch by distinct id, and the portal's own schedule ids are
            // fetched once for the checks below.
            final List<Integer> pollIds = pollsWithSchedules.stream().map(Pair::getLeft).distinct().collect(Collectors.toList());
            final Map<Integer, Poll> pollsById = polls.getAll(pollIds).stream().collect(Collectors.toMap(Poll::getId, Function.identity()));
            final List<Integer> scheduleIds = schedules.getAll(portal.getId()).stream().map(Schedule::getId).collect(Collectors.toList());
            for (final Pair<@NotNull Integer, @Nullable Integer> pair: pollsWithSchedules) {
                final int pollId = pair.getKey();
                final Integer scheduleId = pair.getValue();
                final Poll poll = pollsById.get(pollId);
                // throwSystemError always throws, so poll is not null past this point. Each pair
                // must name an existing poll whose language is enabled on the portal and, if it
                // has a schedule, a schedule of this portal. Any failure throws before saveLinks,
                // so no links are saved.
                if (poll == null) {
                    logger.error("Trying to link poll with id %d which does not exist", pollId);
                    throwSystemError();
                }
                final List<PortalLanguage> enabledLanguages = portalTools.getEnabledLanguages(portal);
                if (!enabledLanguages.contains(poll.getLanguage())) {
                    logger.error("Trying to link poll with id %d and language \"%s\" to portal with languages %s", pollId, poll.getLanguage(), enabledLanguages);
                    throwSystemError();
                }
                if (scheduleId != null && !scheduleIds.contains(scheduleId)) {
                    logger.error("Trying to link poll with id %d by schedule with id %d to portal with schedules %s", pollId, scheduleId, scheduleIds);
                    throwSystemError();
                }
                pollLinks.add(new PollLink(poll, portal.getId(), scheduleId, updateTime));
            }
        }
        logger.debug("Saving poll links: %s", pollLinks);
        // Saves the whole list built from this request for the portal.
        polls.saveLinks(portal, pollLinks);

        return success();
    }

    /**
     * Обрабатывает команду создания опроса
     * @param request запрос
     * @return результат
     */
    @NotNull
    public JSONObject createPoll(final HttpServletRequest request) throws CyberixException {
        logger.debug("Handle poll manage command \"create\"");

        // The poll arrives as JSON in the "poll" parameter; a parse failure becomes a localized
        // CyberixException.
        final String pollJson = request.getParameter("poll");

        final Poll poll = parsePoll(pollJson);
        // The user must have access to the poll's scope before it is saved. save returns the new
        // poll's id, which is sent back as {"id": n}.
        checkRightsOnDomain(poll.getScope());
        final int newPollId = polls.save(poll);

        logger.debug("Poll created with id: %d", newPollId);
        logUserAction(PortalAction.POLL_CREATE, request, poll.getName());

        return new JSONObject().put("id", newPollId);
    }

    /**
     * Обрабатывает команду сохранения опроса
     * сохранение опроса
     * @param request запрос
     * @return результат
     */
    @Transactional
    @NotNull
    public JSONObject editPoll(final HttpServletRequest request) throws CyberixException {
        logger.debug("Handle poll manage command \"edit\"");

        final String pollJson = request.getParameter("poll");

        final Poll poll = parsePoll(pollJson);
        // Both the scope in the submitted JSON and the scope of the poll already stored under that
        // id are checked, so the user needs access to each.
        checkRightsOnDomain(poll.getScope());
        checkRightsOnStoredPoll(poll.getId());
        polls.save(poll);

        logger.debug("Poll edited with id: %d", poll.getId());

        // Statistics are reset only when resetStatisticsSpec is sent. It is parsed as JSON into a
        // ResetStatisticsSpec and applied after the poll is saved, within the same call.
        final String resetSpecParam = request.getParameter("resetStatisticsSpec");
        if (resetSpecParam != null) {
            final ResetStatisticsSpec resetSpec = ResetStatisticsSpec.fromJson(new JSONObject(resetSpecParam));
            logger.debug("Reset statistics for poll with id: %d, spec: %s", poll.getId(), resetSpec);
            pollStat.reset(resetSpec);
            logger.debug("Statistics was reset for poll with id: %d", poll.getId());
        }

        return success();
    }

    /**
     * Обрабатывает команду удаления опроса
     * @param request запрос
     * @return результат
     */
    @NotNull
    public JSONObject deletePoll(final HttpServletRequest request) throws CyberixException {
        logger.debug("Handle poll manage command \"delete\"");

        // A missing or non-numeric id makes Integer.parseInt throw NumberFormatException.
        final int id = Integer.parseInt(request.getParameter("id"));
        checkRightsOnStoredPoll(id);
        polls.delete(id);

        logger.debug("Poll deleted with id: %d", id);

        logUserAction(PortalAction.POLL_DELETE, request, null);

        return success();
    }

    /**
     * Получает опрос из json-строки
     * @param pollJson json-строка опроса
     * @return объект опроса
     * @throws CyberixException ошибка при преобразовании json-строки в объект опроса
     */
    @NotNull
    private Poll parsePoll(final String pollJson) throws CyberixException {
        // Any exception from the factory is logged and replaced by a localized parse error.
        try {
            return pollFactory.fromJson(pollJson);
        } catch (Exception e) {
            logger.error("Failed to parse poll", e);
            throwError("vppollmanage.poll.parse.error");
            // throwError always throws, so this line is never reached; it only satisfies Java's
            // rule that the method must return or throw.
            throw new RuntimeException("unreachable");
        }
    }

    /**
     * Проверяет доступ на домен
     * @param scope домен
     * @throws MessageException исключение, когда у пользователя не хватает прав
     */
    private void checkRightsOnDomain(final AccessScope scope) throws MessageException {
        // Uses the current user from the security context; lacking access gives a MessageException
        // with the localized unable-to-save text.
        if (!UserBeanSecurityContext.getCurrentUser().hasAccess(scope)) {
            throw new MessageException(MessageService.getMessage("common.settings.unable_to_save"));
        }
    }

    /**
     * Проверяет доступ на домен уже сохранённого опроса
     * @param pollId идентификатор опроса
     * @throws CyberixException исключение, когда у пользователя не хватает прав
     */
    private void checkRightsOnStoredPoll(final int pollId) throws CyberixException {
        // Looks the poll up by id and checks every scope found. For an unknown id the list is
        // empty and nothing is thrown.
        final List<AccessScope> scopes = polls.getAll(Collections.singletonList(pollId)).stream()
            .map(Poll::getScope).collect(Collectors.toList());
        for (final AccessScope scope : scopes) {
            checkRightsOnDomain(scope);
        }
    }

    /**
     * Бросает системную ошибку
     */
    private void throwSystemError() throws CyberixException {
        throwError("error.system");
    }

    /**
     * Бросает ошибку
     * @param code код ошибки
     */
    private void throwError(final String code, final Object ... args) throws CyberixException {
        // args fill the localized message, e.g. poll and schedule names for duplicate links; the
        // exception carries no cause.
        throw new CyberixException(MessageService.getMessage(code, args), null);
    }

    /**
     * Возвращает результат успешного выполнения команды
     * @return результат команды
     */
    private JSONObject success() {
        // Shared reply of set, edit and delete: {"success": true}.
        return new JSONObject().put("success", true);
    }

    private void logUserAction(
        final PortalAction action, final HttpServletRequest request, @Nullable final String pollName
    ) throws MessageException {
        // The logged message is "pollName:" plus the name, or null when no name is given, as for
        // deletion.
        final String message = Optional.ofNullable(pollName).map(name -> "pollName:" + name).orElse(null);
        // The portal is resolved from the request again for the log entry.
        userActionsLogger.log(action, getPortal(request), message);
    }

    /**
     * Spring injects the proxied bean here after construction; handleCommand relies on it being
     * set.
     */
    @Autowired
    public void setSelf(final ChangePollHandler self) {
        this.self = self;
    }

    /**
     * Action name bound to this handler through the AsyncHandler annotation above.
     */
    static final String ACTION = "change_polls";

}
