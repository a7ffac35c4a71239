/*
 * Sends hotspot users to an external poll service before they go on, and handles their return from
 * it. redirectPoll checks the integration flag and a health check. It then either reuses the poll
 * cached under the user's MAC or takes the first poll link that matches language, scope and
 * schedule, skipping it when the statistics client reports the user already answered.
 * redirectToPoll caches the chosen poll and redirects with a signed token whose return URL points
 * at RETURN_PATH. doReturn clears that cache entry. For access points it increments a numeric user
 * state and reports it to the mercury service; for other routers it sets a tariff and renders a
 * disconnect page.
 */
package org.cyberix.portal.controller;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.github.benmanes.caffeine.cache.Cache;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.polly.client.PollyClient;
import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.storage.LocationTimezoneStorage;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.app.util.ScheduledResourceSelector;
import org.cyberix.portal.auth.MacStorage;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.PollyConnectionConfig;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.PollLink;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PollLinksDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.exception.ConfigurationException;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.ApSession;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.objectpool.polly.PollyPool;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.web.commons.exceptions.NotFoundException;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PollController {

    private static final Logger logger = LogManager.getFormatterLogger(PollController.class);
    private static final String RETURN_PATH = "/poll-return";
    /**
     * Used with find(), so it matches the first "state" followed by digits anywhere in the string;
     * group 1 holds the digits, e.g. "state3" gives 3.
     */
    private static final Pattern STATE_PATTERN = Pattern.compile("state(\\d+)");
    private static final Duration HEALTH_CHECK_TIMEOUT = Duration.ofSeconds(10);

    private final PropertiesDao propertiesDao;
    private final PollyPool pollyPool;
    private final AuthLogger authLogger;
    private final MacStorage macStorage;
    private final String globalRedirectUrl;
    private final PollLinksDao pollLinksDao;
    private final SchedulesDao schedulesDao;
    private final MercuryService mercuryService;
    private final PollyConnectionConfig pollyConfig;
    private final LocationTimezoneStorage timezoneStorage;
    private final ScheduledResourceSelector resourceSelector;
    /**
     * Holds the poll a user was last redirected to, so repeated redirectPoll calls reuse it;
     * doReturn removes the entry.
     */
    private final Cache<String, PollLink> usersPollsCache;

    public PollController(
            PollyPool pollyPool,
            AuthLogger authLogger,
            MacStorage macStorage,
            PortalDatabase database,
            MercuryService mercuryService,
            PollyConnectionConfig pollyConfig,
            LocationTimezoneStorage timezoneStorage,
            ScheduledResourceSelector resourceSelector,
            PortalUrlHelper portalUrlHelper,
            CacheManager cacheManager
    ) {
        this.pollyPool = pollyPool;
        this.authLogger = authLogger;
        this.macStorage = macStorage;
        this.pollyConfig = pollyConfig;
        this.mercuryService = mercuryService;
        this.timezoneStorage = timezoneStorage;
        this.resourceSelector = resourceSelector;
        // Read once here and used whenever the resource selector yields no redirect URL.
        this.globalRedirectUrl = portalUrlHelper.getDefaultRedirectUrl();
        this.pollLinksDao = database.getPollLinks();
        this.schedulesDao = database.getSchedules();
        this.usersPollsCache = cacheManager.getCache("usersPollsCache");
        propertiesDao = database.getProperties();
    }

    @RequestMapping("/poll-redirect")
    @WrapRequest
    public ModelAndView redirectPoll(HttpServletRequest request, HttpServletResponse response)
            throws CyberixException {
        RouterSession router = RouterSession.forHttpSession(request.getSession());
        Portal portal = PortalLoad.getPortal(request);
        // The user is resolved before the enabled check because the skip message logs the user
        // name.
        HotspotUser user = macStorage.getUserByMac(request, new HotspotKey(router));

        if (!pollyConfig.isEnabled()) {
            logger.debug("Polly integration disabled, skip redirect to poll for user %s", user.getName());
            return doReturn(request, response);
        }

        // The name identifies the user both in the statistics query and in the token's user claim;
        // the failure message carries the MAC to help trace the session.
        Objects.requireNonNull(user.getName(), "User name must not be null; user mac: " + user.getMacAddress());
        // An unreachable poll service sends the user down the normal return flow instead of
        // failing the request.
        if (!healthCheck()) {
            logger.error("Polly health check failed, skip redirect to poll for user %s", user.getName());
            return doReturn(request, response);
        }

        // A cached poll means the user was redirected earlier and has not come back through
        // RETURN_PATH yet; they are sent to the same poll again without rechecking hasPolled.
        PollLink currentUserPoll = usersPollsCache.getIfPresent(user.getMacAddress());
        if (currentUserPoll != null) {
            logger.debug("User %s is already on the poll service", user.getName());
            return redirectToPoll(currentUserPoll, router, request, user);
        }

        try {
            PollLink pollLink = getPollLink(user, portal, router);
            // A CyberixException from hasPolled (client pool failure) propagates out of this
            // method, unlike a missing poll.
            if (!hasPolled(pollLink, user, router)) {
                return redirectToPoll(pollLink, router, request, user);
            }
            logger.debug("User %s has already polled, skip redirect to poll %s", user.getName(), pollLink);
        } catch (NotFoundException e) {
            logger.debug(e.getMessage());
        }
        return doReturn(request, response);
    }

    @RequestMapping(RETURN_PATH)
    @WrapRequest
    public ModelAndView doReturn(HttpServletRequest request, HttpServletResponse response) {
        RouterSession router = RouterSession.forHttpSession(request.getSession());
        Portal portal = PortalLoad.getPortal(request);
        // Cleared first so the next redirectPoll re-evaluates the poll choice instead of reusing
        // the cached one.
        usersPollsCache.invalidate(router.getUserMac());

        String redirectUrl = Optional.ofNullable(resourceSelector.getRedirectUrl(portal, router, LinkName.REDIRECT_URL))
                .orElse(globalRedirectUrl);

        // Relies on ACCESS_POINT sessions being ApSession and all others BrasSession; any other
        // pairing fails the cast.
        if (router.getRouter() == Router.ACCESS_POINT) {
            return doReturnAp((ApSession) router, request, response, redirectUrl);
        } else {
            return doReturnBras((BrasSession) router, request, portal, redirectUrl);
        }
    }

    @NotNull
    private PollLink getPollLink(HotspotUser user, Portal portal, RouterSession router) {
        ZoneId zoneId = timezoneStorage.getWithFallback(router.getApDomain());
        // The schedule is checked against wall-clock time in the zone of the user's access domain,
        // not the server's zone.
        LocalDateTime userDateTime = Instant.now().atZone(zoneId).toLocalDateTime();

        String userLang = LocaleUtils.getCurrent().getTag();
        AccessScope portalScope = portal.getScope();
        List<PollLink> pollLinks = pollLinksDao.getAll(portal.getId());
        for (PollLink pollLink : pollLinks) {
            String pollLang = pollLink.getPollData().getLanguage().getTag();
            AccessScope pollScope = pollLink.getPollData().getScope();
            Integer scheduleId = pollLink.getScheduleId();
            if (pollLang.equals(userLang)
                    && pollScope.coveredBy(portalScope)
                    && (scheduleId == null || schedulesDao.get(scheduleId).getWeekSchedule().contains(userDateTime))
            ) {
                return pollLink;
            }
        }
        throw new NotFoundException(String.format(
                "No suitable poll found for user %s (lang: '%s', scope: '%s'), skip redirect to poll",
                user.getName(), userLang, portalScope.toString()));
    }

    /**
     * Two catch levels: failures of the statistics query itself count as "not polled", while
     * failures to borrow or return a pooled client are logged as an auth failure and rethrown.
     */
    private boolean hasPolled(PollLink pollLink, HotspotUser user, RouterSession router) throws CyberixException {
        try {
            PollyClient pollyClient = pollyPool.borrowObject();
            try {
                return pollyClient.getStatisticsClient().hasPolled(user.getName(), pollLink.getPollId());
            } catch (Exception e) {
                logger.error(e);
                return false;
            } finally {
                pollyPool.returnObject(pollyClient);
            }
        } catch (Exception e) {
            logger.error("Error during interaction with polly client", e);
            authLogger.logFail(AuthLogger.Step.POLLY_REDIRECT, router, AuthLogger.Reason.POLLY_CLIENT_ERROR);
            throw new CyberixException("Polly client error", e);
        }
    }

    @NotNull
    private String getRedirectUrl(HttpServletRequest request, HotspotUser user, PollLink pollLink) {
        String scheme = request.getScheme();
        RouterSession session = RouterSession.forHttpSession(request.getSession());

        String returnHost;
        int returnPort;
        if (session.getRouter() == Router.ACCESS_POINT) {
            ApSession apSession = (ApSession) session;
            // Access points prefer the NAS IP alias; without one, the router IP is used when the
            // proxy is enabled, otherwise the host the request was addressed to. The port is
            // always EPCons.AP_PROXY_PORT.
            returnHost = ObjectUtils.defaultIfNull(apSession.getNasIpAlias(),
                    pollyConfig.isProxyEnabled() ? apSession.getRouterIp() : request.getServerName());
            returnPort = EPCons.AP_PROXY_PORT;
        } else {
            // Other routers return to the same host and port the request arrived on.
            returnHost = request.getServerName();
            returnPort = request.getServerPort();
        }

        String baseUrl = new URIBuilder()
                .setScheme(scheme)
                .setHost(returnHost)
                .setPort(returnPort)
                .setPath("/cyberix_portal")
                .toString();

        JWTCreator.Builder tokenBuilder = JWT.create()
                .withClaim("id", pollLink.getPollId())
                .withClaim("user", user.getName())
                .withClaim("redirect", baseUrl + RETURN_PATH)
                .withClaim("proxy", pollyConfig.getProxyUrl(baseUrl, request));
        String redirectUrl = pollyConfig.getIndexUrl(baseUrl, request);
        // Signing is delegated to the config, which owns the key and algorithm; the token goes
        // into the query string as returned.
        String token = pollyConfig.signToken(tokenBuilder);
        return redirectUrl + "?token=" + token;
    }

    private ModelAndView redirectToPoll(PollLink pollLink, RouterSession router, HttpServletRequest request, HotspotUser user) {
        String redirectUrl = getRedirectUrl(request, user, pollLink);
        // Cached after the URL is built, so a failure while building leaves no cache entry behind.
        usersPollsCache.put(router.getUserMac(), pollLink);
        authLogger.logSuccess(AuthLogger.Step.POLLY_REDIRECT, router);

        logger.debug("Redirect user %s to poll: %s", user.getName(), pollLink);
        return new ModelAndView("redirect:" + redirectUrl);
    }

    @NotNull
    private ModelAndView doReturnAp(ApSession session, HttpServletRequest request, HttpServletResponse response, String redirectUrl) {
        // Состояние анкеты userState вида state1 нужно инкрементировать и вернуть в header, а также отправить в mercury
        String state = StringUtils.defaultString(session.getUserState());
        Matcher stateMatcher = STATE_PATTERN.matcher(state);
        // With no match, including a null state turned into "" above, no header is sent and
        // mercury is not updated, but the redirect still happens. For "state2" the header and
        // scenario index both become 3.
        if (stateMatcher.find()) {
            int newState = Integer.parseInt(stateMatcher.group(1)) + 1;
            response.addHeader("X-Cyberix-CP-Cyberix-User-State", String.valueOf(newState));
            try {
                HotspotKey hotspotKey = new HotspotKey(session);
                mercuryService.updateTariffScenarioIndex(session.getUserName(), hotspotKey, newState);
            } catch (CyberixException e) {
                authLogger.logFail(AuthLogger.Step.POLLY_REDIRECT, session, AuthLogger.Reason.MERCURY_ERROR);
                logger.error("Failed to change scenario index", e);
            }
        }

        // Logged with the HTTP session, unlike the failure above, which uses the router session.
        authLogger.logSuccess(AuthLogger.Step.POLLY_RETURN, request.getSession());
        return new ModelAndView("redirect:" + redirectUrl);
    }

    @NotNull
    private ModelAndView doReturnBras(BrasSession router, HttpServletRequest request, Portal portal, String redirectUrl) {
        Values properties = propertiesDao.getProperties(Module.ADVERT, portal.getId());
        boolean advEnabled = properties.getOrDefault(AdvertProperties.ENABLED);

        String brasTariff;
        if (advEnabled) {
            brasTariff = properties.get(AdvertProperties.BRAS_TARIFF);
            if (StringUtils.isEmpty(brasTariff)) {
                throw new ConfigurationException("Bras adv tariff is not specified");
            }
        } else {
            PropertyGroup configGroup = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
            brasTariff = propertiesDao.getSingleValue(configGroup, ConfigProperties.BRAS_WORK_TARIFF);
            if (StringUtils.isEmpty(brasTariff)) {
                throw new ConfigurationException("Bras work tariff is not specified");
            }
        }

        try {
            mercuryService.setTariff(router.getUserName(), router.getUserDomain(), brasTariff);
        } catch (CyberixException e) {
            logger.error("Error set bras tariff after polls", e);
            authLogger.logFail(AuthLogger.Step.POLLY_REDIRECT, router, AuthLogger.Reason.MERCURY_ERROR);
        }

        // The "bras-disconnect" view receives the final site URL as the model attribute
        // "siteRedirect".
        ModelAndView view = new ModelAndView("bras-disconnect");
        view.addObject("siteRedirect", redirectUrl);
        authLogger.logSuccess(AuthLogger.Step.POLLY_RETURN, request.getSession());
        return view;
    }

    /**
     * Any exception, including failure to borrow from the pool, yields false, so callers treat it
     * as the service being unavailable.
     */
    private boolean healthCheck() {
        try {
            PollyClient pollyClient = pollyPool.borrowObject();
            try {
                return pollyClient.healthCheck(HEALTH_CHECK_TIMEOUT);
            } finally {
                pollyPool.returnObject(pollyClient);
            }
        } catch (Exception e) {
            logger.error("Polly health check error", e);
            return false;
        }
    }

}
