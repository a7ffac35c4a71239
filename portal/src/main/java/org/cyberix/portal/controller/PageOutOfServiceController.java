/*
 * Turns a PageOutOfServiceException raised while handling a request into a response, and its
 * highest-precedence ordering puts it ahead of other advice. Callers expecting JSON get a small
 * payload pointing them to index. Other callers get the out-of-service view with a portal-specific
 * content link.
 */
package org.cyberix.portal.controller;

import static org.cyberix.portal.tools.ServletTools.getPortalResourcePath;
import static org.cyberix.portal.tools.ServletTools.isJsonExpectedResponse;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.exception.PageOutOfServiceException;
import org.cyberix.portal.tools.LocaleUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class PageOutOfServiceController {
    @ExceptionHandler(PageOutOfServiceException.class)
    @WrapRequest(loadCustomParts = true, performChecks = false)
    public ModelAndView handleServiceOutExc(HttpServletRequest request) {
        // Checked before the portal is read, so JSON callers get only this two-entry model, which
        // Jackson writes as an object with success set to true and redirect set to index.
        if (isJsonExpectedResponse(request)) {
            Map<String, Object> model = new HashMap<>();
            model.put("success", Boolean.TRUE);
            model.put("redirect", "index");
            return new ModelAndView(new MappingJackson2JsonView(), model);
        }
        Portal portal = PortalLoad.getPortal(request);
        ModelAndView view = new ModelAndView("out-of-service");
        // Resolves the portal's out-of-service link for the current request locale, so each portal
        // and language can supply its own content to the template.
        view.addObject("customContentUrl",
                getPortalResourcePath(portal, LinkName.PAGE_OUT_OF_SERVICE, LocaleUtils.getCurrent()));

        return view;
    }
}
