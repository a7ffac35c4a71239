/*
 * Shows the access-limited page for direct GET /access-limited requests and also acts as the
 * global handler for AccessLimitedException thrown by controllers. Both paths resolve the portal's
 * localized access-limited resource, store a true flag in the session under ACCESS_LIMITED and log
 * the step.
 */
package org.cyberix.portal.controller;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.exception.AccessLimitedException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@ControllerAdvice
@Order(Integer.MIN_VALUE)
@Controller
public class PageAccessLimitedController {

    /**
     * Session attribute key; the page stores Boolean true under it.
     */
    public static final String ACCESS_LIMITED = "access.limited";

    private final AuthLogger authLogger;

    @Autowired
    public PageAccessLimitedController(AuthLogger authLogger) {
        this.authLogger = authLogger;
    }

    @RequestMapping(value = "/access-limited", method = RequestMethod.GET)
    @WrapRequest(loadCustomParts = true, performChecks = false)
    public ModelAndView accessLimitedPage(HttpServletRequest request) {
        Portal portal = PortalLoad.getPortal(request);
        PortalLanguage lang = LocaleUtils.getCurrent();

        ModelAndView view = new ModelAndView("access-limited");
        view.addObject("accessLimitedHtml",
                ServletTools.getPortalResourcePath(portal, LinkName.PAGE_ACCESS_LIMITED, lang));

        HttpSession session = request.getSession();
        // getSession() creates a session if needed, so the flag can be stored even on a first
        // request.
        session.setAttribute(ACCESS_LIMITED, true);

        authLogger.logSuccess(AuthLogger.Step.ACCESS_LIMITED, session);
        return view;
    }

    @ExceptionHandler(AccessLimitedException.class)
    @WrapRequest(loadCustomParts = true, performChecks = false)
    public ModelAndView handleAccessLimited(HttpServletRequest request) {
        // The exception itself is not inspected; the handler returns the same view, session flag
        // and log entry as a direct visit.
        return accessLimitedPage(request);
    }

}
