/*
 * Runs the advertising step of the hotspot flow. /adv-redirect sends the user to the configured
 * advertising platform when the advert is enabled and the platform answers a health check.
 * Otherwise it either runs the return steps at once or redirects to the global URL. /adv-return
 * ends the advert step: for BRAS it sets the work tariff and renders the bras-disconnect view, and
 * for any other router it bumps the user-state header and redirects. /adv-return/{key} first
 * restores a BRAS session from the cache into the HTTP session. Each request rebuilds its
 * AdvertConfig from the portal's properties in getHandler, while the handler map is fixed when the
 * controller is built.
 */
package org.cyberix.portal.controller;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.advert.AdvertConfig;
import org.cyberix.portal.app.advert.AdvertisingHandler;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.app.util.ScheduledResourceSelector;
import org.cyberix.portal.auth.MacStorage;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.ConfigurationException;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.NoStoredSessionException;
import org.cyberix.portal.exception.PageSessionExpiredException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.ApSession;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.tools.UrlUtils;
import org.json.JSONObject;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Lazy
public class AdvertisingController {

    /**
     * Used both in the request mappings and in the return URL that getHandler hands to the
     * platform, so the two always agree.
     */
    private static final String RETURN_PATH = "adv-return";
    /**
     * find() takes the first match anywhere in the string, so "xstate12y" yields 12.
     */
    private static final Pattern STATE_PATTERN = Pattern.compile("state(\\d+)");

    private static final Logger logger = LogManager.getFormatterLogger(AdvertisingController.class);

    private final PropertiesDao propertiesDao;
    private final String globalRedirectUrl;
    /**
     * After construction this map holds a handler for every AdvertisingPlatform value and cannot
     * be modified.
     */
    private final Map<AdvertisingPlatform, AdvertisingHandler> handlers;
    /**
     * Holds BRAS sessions under the key carried in the /adv-return/{sessionKey} path, which
     * doReturnSession reads on a return.
     */
    private final Cache<String, BrasSession> sessionCache;
    private final ScheduledResourceSelector resourceSelector;
    private final MacStorage macStorage;
    private final AlertMessageService messageService;
    private final MercuryService mercuryService;
    private final AuthLogger authLogger;

    public AdvertisingController(
            final PortalDatabase database,
            final PortalUrlHelper portalUrlHelper,
            final CacheManager cacheManager,
            final List<AdvertisingHandler> handlers,
            final ScheduledResourceSelector resourceSelector,
            final MacStorage macStorage,
            final AlertMessageService messageService,
            final MercuryService mercuryService,
            final AuthLogger authLogger) {
        this.propertiesDao = database.getProperties();
        this.globalRedirectUrl = portalUrlHelper.getDefaultRedirectUrl();
        this.sessionCache = cacheManager.getCache("brasSessionsCache");
        this.resourceSelector = resourceSelector;
        this.macStorage = macStorage;
        this.messageService = messageService;
        this.mercuryService = mercuryService;
        this.authLogger = authLogger;

        final Map<AdvertisingPlatform, AdvertisingHandler> handlersMap = new HashMap<>();
        // Starts with every platform, and each supplied handler removes its own. If two handlers
        // report the same platform, the later one in the list replaces the earlier one in the map.
        final Set<AdvertisingPlatform> missingHandlers = new HashSet<>(Arrays.asList(AdvertisingPlatform.values()));

        for (final AdvertisingHandler handler : handlers) {
            final AdvertisingPlatform platform = handler.getPlatform();
            missingHandlers.remove(platform);
            handlersMap.put(platform, handler);
        }

        // Bean creation fails if any platform lacks a handler, so handlers.get in getHandler finds
        // one whenever a platform is configured.
        if (!missingHandlers.isEmpty()) {
            logger.error("No handler provided for advertising platforms: " + missingHandlers);
            throw new EncodedException(ErrorCode.ADVERT_HANDLER_MISSING);
        }

        this.handlers = Collections.unmodifiableMap(handlersMap);
    }

    @RequestMapping(value = "/adv-redirect")
    @WrapRequest
    public ModelAndView doRedirect(final HttpServletRequest request, final HttpServletResponse response) throws CyberixException {
        StopWatch watch = StopWatch.createStarted();

        try {

            final RouterSession routerSession = RouterSession.forHttpSession(request.getSession());
            final Pair<AdvertisingHandler, AdvertConfig> context = getHandler(request, routerSession);
            final AdvertisingHandler handler = context.getLeft();
            final AdvertConfig config = context.getRight();

            // With the advert disabled, the platform is skipped entirely and the user goes to the
            // global redirect URL below, with the state possibly advanced first.
            if (config.isEnabled()) {
                // check advertising platform availability
                final boolean platformAvailable = handler.checkPlatformHealth(config);

                if (platformAvailable) {
                    authLogger.logSuccess(AuthLogger.Step.ADV_REDIRECT, request.getSession());
                    return handler.redirectToPlatform(request, config);
                } else {
                    logger.info("Advertising platform is unavailable; skipping redirect");

                    final AdvertisingPlatform platform = handler.getPlatform();
                    final String message = "Advertising platform " + platform.getDisplayName() + " is unavailable!";
                    messageService.sendMessages("Cyberix Portal advertising issue", message);
                    authLogger.logFail(AuthLogger.Step.ADV_REDIRECT, request.getSession(), AuthLogger.Reason.ADVERT_NOT_AVAILABLE);
                    return doReturn(request, response);
                }
            }

            final NameDomain ssid = new NameDomain(routerSession.getSsidName(), routerSession.getUserDomain());
            final HotspotKey hotspotKey = new HotspotKey(routerSession.getUserMac(), routerSession.getPortalName(), ssid);
            final String clientLogin = routerSession.getUserName();

            final HotspotUser hotspotUser = macStorage.getUserByMac(request, hotspotKey);
            // When a scenario index is stored, it is advanced by one and the new value is sent
            // both in the response header and to Mercury.
            final String state = hotspotUser.getUserScenarioIndex();
            if (state != null) {
                String attribute = "X-Cyberix-CP-Cyberix-User-State";
                // NumberUtils.toInt gives 0 for unparsable text, so "3" becomes "4" and "abc"
                // becomes "1".
                String newState = String.valueOf(NumberUtils.toInt(state, 0) + 1);
                response.addHeader("X-Cyberix-CP-Cyberix-User-State", newState);
                mercuryService.updateTariffScenarioIndex(clientLogin, hotspotKey, NumberUtils.toInt(newState));
            }

            authLogger.logSuccess(AuthLogger.Step.ADV_REDIRECT, request.getSession());
            return new ModelAndView("redirect:" + this.globalRedirectUrl);
        } finally {
            watch.stop();
            logger.debug("Handle /adv-redirect in %s", watch);
        }
    }

    @RequestMapping(value = "/" + RETURN_PATH)
    @WrapRequest
    public ModelAndView doReturn(HttpServletRequest request, HttpServletResponse response) throws CyberixException {
        StopWatch watch = StopWatch.createStarted();

        try {
            final RouterSession routerSession = RouterSession.forHttpSession(request.getSession());
            final Pair<AdvertisingHandler, AdvertConfig> context = getHandler(request, routerSession);
            final AdvertisingHandler handler = context.getLeft();
            final AdvertConfig config = context.getRight();

            // The handler is null only when no platform is configured. handleReturn is called even
            // for a disabled config whenever a platform is set.
            String advertRedirectUrl = handler == null ? null : handler.handleReturn(request, config);

            final String redirectUrl;

            // A null or empty answer from the handler falls back to the config default, which
            // already carries the session identity parameters when ADD_REDIRECT_SESSION_ID is on.
            if (StringUtils.isEmpty(advertRedirectUrl)) {
                redirectUrl = config.getDefaultRedirectUrl();
            } else {
                redirectUrl = advertRedirectUrl;
            }

            switch (routerSession.getRouter()) {
                case BRAS: {
                    // A missing tariff makes doReturnBras throw, so no view is returned and no
                    // success is logged.
                    doReturnBras((BrasSession) routerSession, config);
                    final ModelAndView view = new ModelAndView("bras-disconnect");
                    view.addObject("siteRedirect", redirectUrl);
                    authLogger.logSuccess(AuthLogger.Step.ADV_RETURN, request.getSession());
                    return view;
                }
                default: {
                    // Any router other than BRAS is cast to ApSession here.
                    doReturnAp((ApSession) routerSession, response);
                    authLogger.logSuccess(AuthLogger.Step.ADV_RETURN, request.getSession());
                    return new ModelAndView("redirect:" + redirectUrl);
                }
            }
        } finally {
            watch.stop();
            logger.debug("Handle /adv-return in %s", watch);
        }
    }

    /**
     * The .+ pattern keeps dots inside the key as part of the path variable, instead of Spring
     * cutting them off as a file extension.
     */
    @RequestMapping(value = "/" + RETURN_PATH + "/{sessionKey:.+}")
    @WrapRequest
    public ModelAndView doReturnSession(HttpServletRequest request, HttpServletResponse response,
                                        @PathVariable("sessionKey") String sessionKey) throws CyberixException {
        try {
            final HttpSession session = request.getSession();

            // The stored router session is taken to be a BrasSession, because this path is only
            // built for BRAS in getHandler.
            BrasSession brasSession = (BrasSession) session.getAttribute("routerSession");

            // The cache is consulted only when the HTTP session holds no router session, for
            // example when the return arrives in a different session. A cache miss stores null,
            // and doReturn then runs against the empty attribute.
            if (brasSession == null) {
                brasSession = sessionCache.getIfPresent(sessionKey);
                session.setAttribute("routerSession", brasSession);
            }
            return doReturn(request, response);
        } catch (final NoStoredSessionException | PageSessionExpiredException ex) {
            logger.error("No BRAS session in cache or session is expired. Go to advert again", ex);
            authLogger.logFail(AuthLogger.Step.ADV_RETURN, request.getSession(), AuthLogger.Reason.BRAS_NO_SESSION.or(AuthLogger.Reason.SESSION_EXPIRED));
            return new ModelAndView("redirect:" + this.globalRedirectUrl);
        }
    }

    /**
     * Reads the ADVERT and VP_CONFIG properties on every call, so settings edited for a portal
     * apply to the next request. The handler and config are returned as one pair.
     */
    private Pair<AdvertisingHandler, AdvertConfig> getHandler(
            final HttpServletRequest request, final RouterSession routerSession) {
        final Portal portal = PortalLoad.getPortal(request);

        final Values properties = propertiesDao.getProperties(
                org.cyberix.portal.core.property.Module.ADVERT, portal.getId());

        final boolean enabled = properties.getOrDefault(AdvertProperties.ENABLED);
        final AdvertisingPlatform platform = properties.get(AdvertProperties.PLATFORM);
        final JSONObject platformParams = properties.get(AdvertProperties.PLATFORM_PARAMS);
        final Values configProperties = propertiesDao.getProperties(
                org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());
        final String brasTariff = configProperties.get(ConfigProperties.BRAS_WORK_TARIFF);

        // A blank result from the schedule-based selector falls back to the global redirect URL.
        final String redirectUrl = StringUtils.defaultIfBlank(
                resourceSelector.getRedirectUrl(portal, routerSession, LinkName.REDIRECT_URL),
                globalRedirectUrl);
        final PropertyGroup configGroup = propertiesDao.getGroup(
                org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());
        boolean addSessionId = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.ADD_REDIRECT_SESSION_ID);
        final String sessionId = request.getSession().getId();

        String updatedRedirectUrl = redirectUrl;
        final String returnUrl;
        // For BRAS, the return URL carries the router session id so that doReturnSession can find
        // the cached BrasSession. The identity parameters come from the BRAS session itself.
        if (routerSession.getRouter() == Router.BRAS) {
            if (addSessionId) {
                final BrasSession brasSession = (BrasSession) routerSession;
                Map<String, String> identityMap = brasSession.identityMap();
                updatedRedirectUrl = UrlUtils.appendUriParameters(updatedRedirectUrl, identityMap);
            }
            returnUrl = PortalUrlHelper.getPortalUrl(request, RETURN_PATH + "/" + routerSession.getSessionId());
        } else {
            // For other routers, only the HTTP session id is appended, under the name "sessionId".
            if (addSessionId) {
                final Map<String, String> identityMap = new HashMap<>(1);
                identityMap.put("sessionId", sessionId);
                updatedRedirectUrl = UrlUtils.appendUriParameters(updatedRedirectUrl, identityMap);
            }
            returnUrl = PortalUrlHelper.getPortalUrl(request, RETURN_PATH);
        }

        final AdvertisingHandler handler = handlers.get(platform);

        final AdvertConfig config = new AdvertConfig()
                .setPlatformParams(platformParams)
                .setDefaultRedirectUrl(updatedRedirectUrl)
                .setReturnUrl(returnUrl)
                .setBrasTariff(brasTariff);

        // The config is marked enabled only when the flag is on and both the platform and its
        // parameters are set. Any one missing leaves the advert step bypassed.
        if (enabled && platform != null && platformParams != null) {
            config.setEnabled(true);
        }

        return Pair.of(handler, config);
    }

    /**
     * A null user state becomes "", which does not match, so no header is added. A state of
     * "state4" gives a header value of 5.
     */
    private static void doReturnAp(final ApSession session,
                                   final HttpServletResponse response) {
        final String state = StringUtils.defaultString(session.getUserState());
        final Matcher stateMatcher = STATE_PATTERN.matcher(state);
        if (stateMatcher.find()) {
            final int currentState = Integer.parseInt(stateMatcher.group(1));
            final int newState = currentState + 1;
            response.addHeader("X-Cyberix-CP-Cyberix-User-State", String.valueOf(newState));
        }
    }

    /**
     * Switches the BRAS user to the configured work tariff through Mercury. An empty or missing
     * tariff is reported as a configuration error before any call is made.
     */
    private void doReturnBras(final BrasSession session, final AdvertConfig config) throws CyberixException {
        final String userName = session.getUserName();
        final String userDomain = session.getUserDomain();
        final String tariff = config.getBrasTariff();

        if (tariff == null || tariff.isEmpty()) {
            throw new ConfigurationException("Bras work tariff is not specified");
        }

        mercuryService.setTariff(userName, userDomain, tariff);
    }
}
