/*
 * Shows a poll to an authenticated hotspot user, stores their answers, then redirects to the
 * target chosen by InternalRedirectProvider. GET /poll finds the user by MAC from the router
 * session and picks the first portal poll link that matches the current language, access scope and
 * schedule, with time taken in the access point's timezone. It skips polls the user already
 * answered. The shown poll's id and update time are saved in the HTTP session as PollInfo, which
 * POST /poll-submit needs. Submission rejects unknown users, ignores repeats and sends the user
 * back to /poll with a retry flag if the poll changed since it was shown; otherwise it parses and
 * saves the result parameter.
 */
package org.cyberix.portal.controller;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.poll.ResultParser;
import org.cyberix.portal.app.poll.validation.AnswerValidationException;
import org.cyberix.portal.app.storage.LocationTimezoneStorage;
import org.cyberix.portal.app.util.InternalRedirectProvider;
import org.cyberix.portal.auth.MacStorage;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.poll.Poll;
import org.cyberix.portal.core.poll.answer.Answer;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.database.dao.PollsDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.database.json.PollJsonUtils;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.tools.LocaleUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class PagePollController {

  private static final Logger logger = LogManager.getFormatterLogger();

  private final PollsDao polls;
  private final PollStatDao pollStat;
  private final MacStorage macStorage;
  private final SchedulesDao schedules;
  private final LocationTimezoneStorage timezoneStorage;

  private final InternalRedirectProvider internalRedirectProvider;
  private final ResultParser resultParser;

  public PagePollController(PortalDatabase database, MacStorage macStorage,
      LocationTimezoneStorage timezoneStorage,
      InternalRedirectProvider internalRedirectProvider, ResultParser resultParser
  ) {
    polls = database.getPolls();
    pollStat = database.getPollStat();
    this.macStorage = macStorage;
    this.timezoneStorage = timezoneStorage;
    schedules = database.getSchedules();
    this.internalRedirectProvider = internalRedirectProvider;
    this.resultParser = resultParser;
  }

  @WrapRequest(loadCustomParts = true)
  @RequestMapping(path = "/poll", method = RequestMethod.GET)
  public ModelAndView getPoll(HttpServletRequest request, Model model) {
    HotspotUser user = getCurrentUser(request);

    // Without a known user there is nothing to poll, so the index view is rendered directly
    // instead of redirecting.
    if (user == null) {
      return new ModelAndView("index");
    }

    Poll poll = getSuitablePoll(request, user);
    if (poll == null) {
      // No poll matched or the user already answered it, so the user goes straight on to the
      // redirect target.
      return proceed(request);
    }

    // Must be stored before rendering: savePollResults reads this snapshot to know which poll, and
    // which version of it, was shown.
    new PollInfo(poll).save(request.getSession());

    // pollRetry arrives only as the flash attribute set by savePollResults before redirecting
    // here; on an ordinary visit it is absent and defaults to false.
    boolean needRetry = (boolean) model.asMap().getOrDefault("pollRetry", false);
    return new ModelAndView("poll")
        .addObject("pollJson", PollJsonUtils.pollToJson(poll))
        .addObject("pollRetry", needRetry)
        .addObject("pollDemoMode", false);
  }

  @WrapRequest
  @RequestMapping(
      path = "/poll-submit",
      method = RequestMethod.POST
  )
  public ModelAndView savePollResults(
      HttpServletRequest request, RedirectAttributes redirectAttributes
  ) {
    HotspotUser user = getCurrentUser(request);

    if (user == null) {
      logger.warn("Trying to submit poll results by unauthenticated user, ignoring");
      throw new EncodedException(ErrorCode.FORBIDDEN);
    }

    Objects.requireNonNull(
        user.getName(),
        "User name must not be null; user mac: " + user.getMacAddress()
    );

    // Throws NullPointerException if GET /poll never stored a PollInfo in this session, since that
    // is the only place it is saved.
    PollInfo pollInfo = PollInfo.load(request.getSession());
    int pollId = pollInfo.getId();
    Instant pollUpdated = pollInfo.getUpdated();

    // Duplicate submissions are not stored again; the user is just sent on as if the submission
    // had succeeded.
    if (pollStat.hasPolled(user.getName(), pollId)) {
      logger.warn(
          "Trying to repeatedly save results for poll id %d by user '%s', ignoring",
          pollId,
          user.getName()
      );
      return proceed(request);
    }

    // The poll changed since it was shown, so show it again
    Poll poll = polls.get(pollId);
    // With the poll shown at update time T1 and edited later to T2, T2 is after T1, so the user
    // sees the new version instead of having answers checked against a version they never saw.
    if (poll.getUpdated().isAfter(pollUpdated)) {
      redirectAttributes.addFlashAttribute("pollRetry", true);
      return new ModelAndView("redirect:/poll");
    }

    String result = request.getParameter("result");
    try {
      // The parser checks the raw result string against the current poll; any parse or validation
      // error becomes INTERNAL_SERVER_ERROR, and nothing is saved.
      List<Answer> answers = resultParser.parse(result, poll);
      pollStat.save(answers, pollId, user.getName());
    } catch (AnswerValidationException | JSONException e) {
      logger.error("Answer parsing and validation error", e);
      throw new EncodedException(ErrorCode.INTERNAL_SERVER_ERROR);
    }

    return proceed(request);
  }

  @RequestMapping(path = "/poll-demo")
  public ModelAndView getPollDemo() {
    throw new UnsupportedOperationException();
  }

  @Nullable
  private Poll getSuitablePoll(HttpServletRequest request, HotspotUser user) {
    Objects.requireNonNull(
        user.getName(),
        "User name must not be null; user mac: " + user.getMacAddress()
    );

    Portal portal = PortalLoad.getPortal(request);
    RouterSession router = RouterSession.forHttpSession(request.getSession());
    PollLink pollLink = getPollLink(portal, router);

    if (pollLink == null) {
      logger.debug(
          "No suitable poll found (portal: '%s', scope: '%s', lang: '%s') for user %s, skip polling",
          portal.getName(),
          portal.getScope(),
          LocaleUtils.getCurrent().getTag(),
          user.getName()
      );
      return null;
    }

    // The same hasPolled check runs on submit, so a user who answered a poll is not shown it
    // again.
    if (pollStat.hasPolled(user.getName(), pollLink.getPollId())) {
      logger.debug(
          "User '%s' has already been polled with poll id %d, skip polling",
          user.getName(),
          pollLink.getPollId()
      );
      return null;
    }

    return polls.get(pollLink.getPollId());
  }

  @Nullable
  private PollLink getPollLink(Portal portal, RouterSession router) {
    // Schedules are checked against local time at the access point's domain; the storage supplies
    // a fallback zone when that domain has none.
    ZoneId zoneId = timezoneStorage.getWithFallback(router.getApDomain());

    // Converts the current instant to wall-clock time in that zone, the form the week schedule is
    // tested against.
    LocalDateTime userTime = Instant.now().atZone(zoneId).toLocalDateTime();
    String userLang = LocaleUtils.getCurrent().getTag();
    AccessScope portalScope = portal.getScope();

    // Links are tried in the order getLinks returns and the first match wins. A link passes only
    // when its poll language equals the current locale tag, its scope is covered by the portal's
    // scope, and it has either no schedule or a week schedule containing the user's local time.
    return polls.getLinks(portal).stream().filter(
        pollLink -> {
          String pollLang = pollLink.getPollData().getLanguage().getTag();
          AccessScope pollScope = pollLink.getPollData().getScope();
          Integer scheduleId = pollLink.getScheduleId();

          return pollLang.equals(userLang)
              && pollScope.coveredBy(portalScope)
              && (
              scheduleId == null || schedules.get(scheduleId).getWeekSchedule().contains(userTime)
          );
        }
    ).findFirst().orElse(null);
  }

  @Nullable
  private HotspotUser getCurrentUser(HttpServletRequest request) {
    RouterSession router = RouterSession.forHttpSession(request.getSession());
    // Looks the user up by the key built from the router session; null means this MAC is not known
    // as an authenticated user.
    return macStorage.getUserByMac(request, new HotspotKey(router));
  }

  /**
   * Builds the final redirect after a poll is skipped or submitted, taking the target URL for this
   * request from InternalRedirectProvider.
   */
  private ModelAndView proceed(HttpServletRequest request) {
    String redirectUrl = internalRedirectProvider.getRedirectUrl(request);
    String defaultRedirectUrl = internalRedirectProvider.getDefaultRedirectUrl();
    // Only the default redirect URL is resolved against the context path
    boolean relativeToContext = defaultRedirectUrl.equals(redirectUrl);
    RedirectView redirectView = new RedirectView(redirectUrl, relativeToContext);

    return new ModelAndView(redirectView);
  }

  /**
   * Snapshot of the poll as shown: its id and update time, kept in the HTTP session between GET
   * /poll and POST /poll-submit.
   */
  private static class PollInfo {

    private final int id;
    private final Instant updated;

    PollInfo(Poll poll) {
      id = poll.getId();
      updated = poll.getUpdated();
    }

    @NotNull
    static PollInfo load(HttpSession session) {
      return (PollInfo) Objects.requireNonNull(
          session.getAttribute(PollInfo.class.getName()),
          "Poll not found within session"
      );
    }

    void save(HttpSession session) {
      // The object saved in getPoll is a plain PollInfo, so this key equals the PollInfo.class
      // name that load reads; a later save replaces the earlier snapshot.
      session.setAttribute(getClass().getName(), this);
    }

    public int getId() {
      return id;
    }

    public Instant getUpdated() {
      return updated;
    }
  }

}
