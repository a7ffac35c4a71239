/*
 * Renders the access-denied view for GET /access-denied. It resolves the request's portal and the
 * current language, puts the portal's access-denied page resource path into the model, and records
 * the visit through the authentication logger.
 */
package org.cyberix.portal.controller;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PageAccessDeniedController {
    private final AuthLogger authLogger;

    @Autowired
    public PageAccessDeniedController(AuthLogger authLogger) {
        this.authLogger = authLogger;
    }

    @RequestMapping(value = "/access-denied", method = RequestMethod.GET)
    @WrapRequest(loadCustomParts = true)
    public ModelAndView accessDeniedPage(HttpServletRequest request) {
        Portal portal = PortalLoad.getPortal(request);
        // The portal and language together choose which localized access-denied resource path the
        // view receives.
        PortalLanguage lang = LocaleUtils.getCurrent();

        ModelAndView view = new ModelAndView("access-denied");
        view.addObject("accessDeniedHtml",
                ServletTools.getPortalResourcePath(portal, LinkName.PAGE_ACCESS_DENIED, lang));

        // Logged as a success of the ACCESS_DENIED step; getSession() creates a session if the
        // request has none, so there is always one to log against.
        authLogger.logSuccess(AuthLogger.Step.ACCESS_DENIED, request.getSession());
        return view;
    }
}
