package org.cyberix.portal.controller;

import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.tools.LocaleUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller to redirect the client with the disabled cookies to the warning page
 */
@Controller
public class PageCookieDisabledController {
    private static final Logger logger = LogManager.getFormatterLogger(PageCookieDisabledController.class);

    private final PropertiesDao propertiesDao;
    private final AuthLogger authLogger;

    /**
     * Constructor with injections
     * @param database portal database
     * @param authLogger logging manager
     */
    public PageCookieDisabledController(PortalDatabase database, AuthLogger authLogger) {
        propertiesDao = database.getProperties();
        this.authLogger = authLogger;
    }

    /**
     * Method to check conditions and return the appropriate page
     * @param request HTTP request
     * @return warning page with cookies troubleshooting or a redirect to main portal page
     */
    @WrapRequest(performChecks = false, loadCustomParts = true)
    @RequestMapping({"/cookie-disabled"})
    public ModelAndView getPage(HttpServletRequest request) {
        if (ArrayUtils.isEmpty(request.getCookies()) && isInternalCall(request)) {
            String userMac = getUserMac(request);
            String ssidName = getSsidName(request);
            String login = request.getParameter("login");
            logger.warn("Cookie disabled: [MAC=%s, login=%s, SSID=%s]", userMac, login, ssidName);

            Portal portal = PortalLoad.getPortal(request);
            PropertyGroup group = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG,
                    portal.getId());
            boolean showCookiePage = propertiesDao.getSingleValueOrDefault(group, ConfigProperties.COOKIE_ENABLED);
            if (showCookiePage) {
                authLogger.logSuccess(AuthLogger.Step.COOKIE_DISABLED, request.getSession());
                return new ModelAndView("cookie-disabled")
                        .addObject("locale", LocaleUtils.getCurrent().toLocale());
            }
        }

        return new ModelAndView("redirect:/index");
    }

    /**
     * Checks if the request was a result from the portal redirect, not a manual input from the address bar
     * @param request HTTP request
     * @return true if the request looks internal
     */
    private boolean isInternalCall(HttpServletRequest request) {
        try {
            String referer = request.getHeader("Referer");
            String path = new URL(referer).getPath();
            return StringUtils.startsWith(path, "/cyberix_portal");
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Method to get the user MAC address from the request header or parameter
     * @param request HTTP request
     * @return client MAC address
     */
    private String getUserMac(HttpServletRequest request) {
        String apMac = request.getHeader("X-Cyberix-CP-Client-MAC");
        String brasMac = request.getParameter("clientMac");
        return StringUtils.defaultIfBlank(apMac, brasMac);
    }

    /**
     * Method to get the SSID name from the request header or parameters
     * @param request HTTP request
     * @return Wi-Fi access point SSID
     */
    private String getSsidName(HttpServletRequest request) {
        String apSsidName = request.getHeader("X-Cyberix-CP-SSID");
        String loc = request.getParameter("loc");
        String l2loc = request.getParameter("L2loc");
        String brasSsidName = StringUtils.defaultIfBlank(loc, l2loc);
        return StringUtils.defaultIfBlank(apSsidName, brasSsidName);
    }
}
