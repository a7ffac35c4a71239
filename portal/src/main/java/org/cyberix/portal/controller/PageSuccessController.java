/*
 * Handles the steps after a hotspot user has logged in: an optional success page, the hotspot
 * authorization itself and the final redirect. success refreshes the user's activity record, then
 * either renders the success page (when SUCCESS_ENABLED is set in the portal config) or goes
 * straight to authorize. authorize looks up the user by a key built from the router session,
 * authorizes them and on success hands over to redirect. redirect picks the destination URL, can
 * add session identity to it, notifies the advertising informer when enabled, and logs the step.
 * It then either defers to the Cisco final redirect or clears the user's MAC binding and session
 * before redirecting.
 */
package org.cyberix.portal.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.advert.VolgaPlatformInformer;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.app.util.ScheduledResourceSelector;
import org.cyberix.portal.auth.MacStorage;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.exception.PcrfUnavailableException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.metrics.AuthMetrics;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.CiscoSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.cyberix.portal.tools.UrlUtils;
import org.cyberix.portal.web.commons.MessageService;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер для страниц, которые доступны в контроле доступа.
 */
@Controller
public class PageSuccessController {

    private static final Logger logger = LogManager.getFormatterLogger(PageSuccessController.class);

    private final UserAuthenticator userAuthenticator;
    private final PropertiesDao propertiesDao;
    /**
     * Read once at construction and used whenever the per-portal selector yields no URL.
     */
    private final String globalRedirectUrl;
    private final ScheduledResourceSelector resourceSelector;
    private final MercuryService mercuryService;
    private final VolgaPlatformInformer volgaInformer;
    private final MacStorage macStorage;
    private final AuthLogger authLogger;
    private final AuthMetrics authMetrics;

    public PageSuccessController(UserAuthenticator userAuthenticator,
                                 PortalDatabase portalDatabase,
                                 PortalUrlHelper portalUrlHelper,
                                 ScheduledResourceSelector resourceSelector,
                                 MercuryService mercuryService,
                                 VolgaPlatformInformer volgaInformer,
                                 MacStorage macStorage,
                                 AuthLogger authLogger,
                                 AuthMetrics authMetrics) {

        this.userAuthenticator = userAuthenticator;
        this.propertiesDao = portalDatabase.getProperties();
        this.globalRedirectUrl = portalUrlHelper.getDefaultRedirectUrl();
        this.resourceSelector = resourceSelector;
        this.mercuryService = mercuryService;
        this.volgaInformer = volgaInformer;
        this.macStorage = macStorage;
        this.authLogger = authLogger;
        this.authMetrics = authMetrics;
    }

    @RequestMapping("/success")
    @WrapRequest(loadCustomParts = true)
    public ModelAndView success(HttpServletRequest request, HttpServletResponse response) {
        RouterSession router = RouterSession.forHttpSession(request.getSession());
        HotspotKey key = new HotspotKey(router);
        HotspotUser user = userAuthenticator.getAuthenticatedUser(key);
        // Activity is refreshed only for a known user who has a name; a CyberixException here is
        // logged and does not stop the page.
        if (user != null && user.getName() != null) {
            try {
                mercuryService.updateUserActivity(user.getName(), user.getSsidDomain());
            } catch (CyberixException e) {
                logger.error("Failed to update radius user activity", e);
            }
        }
        Portal portal = PortalLoad.getPortal(request);

        PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());
        boolean successEnabled = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.SUCCESS_ENABLED);

        if (successEnabled) {
            int promoTimeout = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.PROMO_FINAL_TIMEOUT);
            // Promo redirect counts as enabled exactly when a promo-banner URL is configured for
            // this portal and session.
            boolean promoRedirectEnabled = resourceSelector.getRedirectUrl(portal, router, LinkName.REDIRECT_URL_BANNER_PROMO) != null;

            boolean autoClickSuccessEnabled = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.SUCCESS_AUTO_CLICK_ENABLED);
            boolean autoClickAfterPromoCloseEnabled = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.AUTO_CLICK_AFTER_PROMO_CLOSE_ENABLED);
            int autoClickSuccessTimeout = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.SUCCESS_AUTO_CLICK_TIMEOUT);

            return getSuccessPage(portal,
                promoTimeout,
                promoRedirectEnabled,
                autoClickSuccessEnabled,
                autoClickAfterPromoCloseEnabled,
                autoClickSuccessTimeout);
        }

        // Called as a plain method, so with the success page disabled the user is authorized
        // within this same request.
        return authorize(request, response);
    }

    @RequestMapping("/authorize")
    @WrapRequest
    public ModelAndView authorize(HttpServletRequest request, HttpServletResponse response) {
        RouterSession router = RouterSession.forHttpSession(request.getSession());
        HotspotKey key = new HotspotKey(router);
        HotspotUser user = userAuthenticator.getAuthenticatedUser(key);

        // Without an authenticated user there is nothing to authorize, but the user is still sent
        // on through the normal redirect.
        if (user == null) {
            logger.warn("Unknown user %s trying to authorize", key);
            return redirect(request);
        }

        try {
            // Здесь выполняется авторизация хотспота
            userAuthenticator.authorize(user, request, response);
            authMetrics.incrementSuccessAuthorizations();
        } catch (LocalizedException e) {
            // A localized failure sends the user back to the index with its message in the "hint"
            // model attribute and counts as a failed authorization.
            ModelAndView error = new ModelAndView("redirect:/index");
            error.addObject("hint", e.getLocalizedMessage());
            authMetrics.incrementFailedAuthorizations();
            return error;

        } catch (RuntimeException e) {
            ModelAndView error = new ModelAndView("redirect:/error");
            error.addObject("hint", MessageService.getMessage("error.message"));

            String message = "Failed to authorize user";
            // A PcrfUnavailableException is logged as one line without a stack trace and is not
            // counted in the failure metric; other runtime errors are logged in full and counted.
            if (e instanceof PcrfUnavailableException) {
                logger.error(message + ": " + e);
            } else {
                logger.error(message, e);
                authMetrics.incrementFailedAuthorizations();
            }
            return error;
        }
        return redirect(request);
    }

    @RequestMapping("/success-redirect")
    @WrapRequest
    public ModelAndView redirect(HttpServletRequest request) {
        LinkName urlLinkName;
        // A missing parameter becomes an empty string, which, like any unknown value, selects the
        // default REDIRECT_URL link.
        String source = StringUtils.defaultString(request.getParameter("source"));
        if ("bottom_banner".equals(source)) {
            urlLinkName = LinkName.REDIRECT_URL_BANNER_BOTTOM;
        } else if ("promo_banner".equals(source)) {
            urlLinkName = LinkName.REDIRECT_URL_BANNER_PROMO;
        } else {
            urlLinkName = LinkName.REDIRECT_URL;
        }
        RouterSession router = RouterSession.forHttpSession(request.getSession());

        Portal portal = PortalLoad.getPortal(request);
        PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());

        boolean addSessionId = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.ADD_REDIRECT_SESSION_ID);
        String sessionId = request.getSession().getId();

        // The per-portal URL for the chosen link is used first; when it is null or blank the
        // global default is used.
        String redirectUrl = StringUtils.defaultIfBlank(
            resourceSelector.getRedirectUrl(portal, router, urlLinkName),
            globalRedirectUrl
        );

        // BRAS sessions supply their own identity parameters, while every other router gets a
        // single "sessionId" parameter holding the HTTP session id, e.g. sessionId=ABC123.
        if (addSessionId) {
            Map<String, String> identityMap;
            if (router.getRouter() == Router.BRAS) {
                identityMap = ((BrasSession) router).identityMap();
            } else {
                identityMap = new HashMap<>(1);
                identityMap.put("sessionId", sessionId);
            }
            redirectUrl = UrlUtils.appendUriParameters(redirectUrl, identityMap);
        }

        Values advProps = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ADVERT, portal.getId());

        Boolean volgaEnabled = advProps.getOrDefault(AdvertProperties.VOLGA_ENABLED);
        String location = advProps.get(AdvertProperties.VOLGA_LOCATION);

        HotspotKey hotspotKey = new HotspotKey(router);
        // The user is resolved from MAC storage instead of the authenticator, and this object
        // feeds the informer, the auth log and the cleanup below.
        HotspotUser user = macStorage.getUserByMac(request, hotspotKey);

        if (volgaEnabled) {
            volgaInformer.informAuthenticated(user.getMacAddress(), user.getPhone(), location);
        }

        // Converts URLs that contain non-ASCII characters to ASCII form before they become a
        // redirect target.
        if (!UrlUtils.isOnlyASCII(redirectUrl)) {
            redirectUrl = UrlUtils.toASCII(redirectUrl);
        }

        authLogger.logSuccess(AuthLogger.Step.SUCCESS_REDIRECT, router, user);
        // Cisco sessions keep the MAC binding and the user session; the destination is stored on
        // the Cisco session and the browser goes to the fixed final-redirect page instead.
        if (router instanceof CiscoSession) {
            redirectUrl = getCiscoRedirect(router, redirectUrl);
            return new ModelAndView("redirect:" + redirectUrl);
        } else {
            // Other routers finish here: the MAC is forgotten and the user is invalidated in the
            // mercury service before the redirect.
            userAuthenticator.forgetMac(user.getHotspotKey());
            mercuryService.invalidateUser(user.getName(), user.getSsidDomain());
            return new ModelAndView("redirect:" + redirectUrl);
        }
    }

    /**
     * Stores the URL on the Cisco session only when it is non-blank, and returns the same local
     * path either way.
     */
    private String getCiscoRedirect(RouterSession routerSession, String redirectUrl) {
        CiscoSession session = (CiscoSession) routerSession;
        Optional.ofNullable(redirectUrl)
            .filter(StringUtils::isNotBlank)
            .ifPresent(session::setRedirect);
        return "/cisco-final-redirect";
    }

    /**
     * Builds the success view from the current language's success-page resource and the promo and
     * auto-click settings read in success; needPromo is always true.
     */
    private ModelAndView getSuccessPage(Portal portal,
                                        int promoTimeout,
                                        boolean promoRedirectEnabled,
                                        boolean autoClickSuccessEnabled,
                                        boolean autoClickAfterPromoCloseEnabled,
                                        int autoClickSuccessTimeout) {
        PortalLanguage lang = LocaleUtils.getCurrent();
        String contentPath = ServletTools.getPortalResourcePath(portal, LinkName.PAGE_SUCCESS, lang);

        return new ModelAndView("success")
            .addObject("needPromo", true)
            .addObject("autoClickSuccessEnabled", autoClickSuccessEnabled)
            .addObject("autoClickAfterPromoCloseEnabled", autoClickAfterPromoCloseEnabled)
            .addObject("autoClickSuccessTimeout", autoClickSuccessTimeout)
            .addObject("promoRedirectEnabled", promoRedirectEnabled)
            .addObject("promoImageTimeout", promoTimeout)
            .addObject("successHtml", contentPath);
    }

}
