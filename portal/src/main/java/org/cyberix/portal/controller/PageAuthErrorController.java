/*
 * Shows the auth-error page. As highest-precedence advice, it also turns an AccessDeniedException
 * thrown by any controller into a redirect to that page, so PageErrorController's catch-all
 * Exception handler never receives that type.
 */
package org.cyberix.portal.controller;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.exception.AccessDeniedException;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class PageAuthErrorController{

    @RequestMapping(path = "/auth-error", method = RequestMethod.GET)
    @WrapRequest(loadCustomParts = true, performChecks = false)
    public ModelAndView macErrorPage() {
        return new ModelAndView("auth-error");
    }

    @ExceptionHandler(AccessDeniedException.class)
    public ModelAndView handleAccessDeniedException(AccessDeniedException e) {
        // Simple model values on a redirect go into the query string, as
        // /auth-error?identity=…&type=…. Both values are lowercased from the exception's identity
        // and list types.
        return new ModelAndView("redirect:/auth-error")
                .addObject("identity", e.getIdentityType().toLowerCase())
                .addObject("type", e.getListType().toLowerCase());
    }
}
