/*
 * Serves configurable custom pages and advances a user's scenario state for access-point sessions.
 * Any single-segment path not mapped elsewhere reaches somePage, which stores the segment as a
 * request attribute and forwards to /redirect-page. redirectPage reads that attribute, finds its
 * position in the portal's configured redirect page list, and shows the custom-page resource at
 * the same position. changeStatus is a separate endpoint that, when asked, reports the next
 * numeric state in a response header and then redirects.
 */
package org.cyberix.portal.controller;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.util.ScheduledResourceSelector;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.ApSession;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PageRedirectController {

    private static final Logger logger = LogManager.getFormatterLogger(PageRedirectController.class);

    /**
     * Request attribute key that somePage writes and redirectPage reads.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String PAGE_ATTR = "page";

    private final PropertiesDao propertiesDao;
    private final PortalResourcesDao portalResourcesDao;
    private final ScheduledResourceSelector resourceSelector;

    public PageRedirectController(PortalDatabase database, ScheduledResourceSelector resourceSelector) {
        this.propertiesDao = database.getProperties();
        this.portalResourcesDao = database.getPortalResources();
        this.resourceSelector = resourceSelector;
    }


    @RequestMapping("/redirect-page")
    @WrapRequest(loadCustomParts = true, performChecks = false)
    public ModelAndView redirectPage(HttpServletRequest request) {
        RouterSession session = RouterSession.forHttpSession(request.getSession());
        // Only access-point sessions carry a user state, so every other router gets a not-found
        // error, and the cast below depends on this check.
        if (session.getRouter() != Router.ACCESS_POINT) {
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }
        ApSession apSession = (ApSession) session;
        String cpState = apSession.getUserState();

        // The page is shown only while the user state has the "state" prefix, such as "state2".
        if (!cpState.startsWith("state")) {
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }

        Portal portal = PortalLoad.getPortal(request);
        String pageName = (String) request.getAttribute(PAGE_ATTR);
        // This is null when /redirect-page is requested directly instead of through the forward
        // from somePage.
        if (pageName == null) {
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }

        Integer pageIndex = getPageIndex(portal, pageName);
        if (pageIndex == null) {
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }

        ModelAndView view = new ModelAndView("redirect-page");
        PortalLanguage lang = LocaleUtils.getCurrent();
        LinkKey linkKey = new LinkKey(portal.getId(), LinkName.PAGE_CUSTOM, lang);
        // The resource list is matched to the configured page names by position, so the page name
        // at index 1 uses the resource at index 1.
        List<PortalResource> pagesContent = portalResourcesDao.get(linkKey);
        String contentPath = null;
        // When there are fewer resources than names (for example index 3 with two resources), the
        // view gets a null path instead of an exception.
        if (!pagesContent.isEmpty() && pageIndex < pagesContent.size()) {
            contentPath = ServletTools.getPortalResourcePath(pagesContent.get(pageIndex).getId());
        }

        view.addObject("redirectPageHtml", contentPath);
        return view;
    }

    /**
     * Returns the zero-based position of the name in the REDIRECT_PAGES config, or null when it is
     * absent, which the caller turns into not-found.
     */
    @Nullable
    private Integer getPageIndex(Portal portal, String pageName) {
        PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());
        List<String> pages = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.REDIRECT_PAGES);
        int index = pages.indexOf(pageName);
        return index == -1 ? null : index;
    }

    @RequestMapping("/change-state")
    @WrapRequest(performChecks = false)
    public ModelAndView changeStatus(HttpServletRequest request, HttpServletResponse response, @RequestParam("change_status") String change) {
        Portal portal = PortalLoad.getPortal(request);
        RouterSession session = RouterSession.forHttpSession(request.getSession());
        // This is resolved before the router check, and a blank or null URL falls back to the
        // relative "index".
        String redirectUrl = StringUtils.defaultIfBlank(
            resourceSelector.getRedirectUrl(portal, session, LinkName.REDIRECT_URL),
            "index"
        );

        if (session.getRouter() != Router.ACCESS_POINT) {
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }
        ApSession apSession = (ApSession) session;

        // BooleanUtils accepts values such as "true", "yes" or "on"; any other value skips the
        // state change and just redirects.
        if (BooleanUtils.toBoolean(change)) {
            String currentState = apSession.getUserState();
            String clientLogin = apSession.getUserName();
            String domain = apSession.getUserDomain();
            if (currentState.startsWith("state")) {
                try {
                    // Strips the prefix and adds one, so "state3" becomes 4. A non-numeric suffix
                    // such as "stateX" throws and is only logged, and the redirect still happens
                    // without the header.
                    int state = Integer.parseInt(currentState.substring("state".length())) + 1;
                    response.addHeader("X-Cyberix-CP-Cyberix-User-State", String.valueOf(state));
                } catch (Exception ex) {
                    logger.error("System error while change scenario index for user '" + clientLogin + "[" + domain + "]'", ex.getMessage());
                }
            }
        }

        logger.debug(() -> "Redirect on page: " + redirectUrl);
        return new ModelAndView("redirect:" + redirectUrl);
    }

    /**
     * The ".+" pattern keeps dots in the segment, so a path like "offer.html" reaches the handler
     * whole instead of losing its extension.
     */
    @RequestMapping("/{redirect-path:.+}")
    public ModelAndView somePage(HttpServletRequest request, @PathVariable("redirect-path") String path) {
        request.setAttribute(PAGE_ATTR, path);
        // A forward keeps the same request, so the attribute set above is visible to redirectPage.
        return new ModelAndView("forward:/redirect-page");
    }
}
