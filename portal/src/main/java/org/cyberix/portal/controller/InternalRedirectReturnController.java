/*
 * Handles a GET for a user coming back from an internal redirect: it logs a successful return step
 * for the session and redirects the browser to the tariffs page.
 */
package org.cyberix.portal.controller;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.log.AuthLogger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller returning user from internal redirect
 * to the tariffs page.
 */
@Controller
public class InternalRedirectReturnController {

    private final AuthLogger authLogger;

    @WrapRequest
    @RequestMapping(
            path = "/internal-redirect-return",
            method = RequestMethod.GET
    )
    public ModelAndView doReturn(HttpServletRequest request) {
        // The success is logged against the current session before the redirect view is returned.
        authLogger.logSuccess(AuthLogger.Step.INTERNAL_REDIRECT_RETURN, request.getSession());
        return new ModelAndView("redirect:/tariffs");
    }

    public InternalRedirectReturnController(final AuthLogger authLogger) {
        this.authLogger = authLogger;
    }

}
