/*
 * Renders the "session-expired" view for direct GET requests and also handles
 * PageSessionExpiredException thrown elsewhere, because the class is controller advice ordered
 * ahead of other advice. Requests that expect JSON get a small JSON body naming the page to
 * redirect to. Other requests reuse the page handler, so either path logs one SESSION_EXPIRED
 * success step.
 */
package org.cyberix.portal.controller;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.exception.PageSessionExpiredException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.tools.ServletTools;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

/**
 * This controller provides session expired page.
 */
@Controller
@ControllerAdvice
@Order(Ordered.HIGHEST_PRECEDENCE)
public class PageSessionExpiredController {
  /**
   * Read once at construction, so later changes in the helper are not seen.
   */
  private final String globalRedirectUrl;
  private final AuthLogger authLogger;

  public PageSessionExpiredController(PortalUrlHelper portalUrlHelper, AuthLogger authLogger) {
    this.globalRedirectUrl = portalUrlHelper.getDefaultRedirectUrl();
    this.authLogger = authLogger;
  }

  @RequestMapping(value = "/session-expired", method = RequestMethod.GET)
  @WrapRequest(loadCustomParts = true, performChecks = false)
  public ModelAndView sessionExpired(HttpServletRequest request) {
    ModelAndView view = new ModelAndView("session-expired");
    // The page's form submits to the default redirect URL.
    view.addObject("formAction", globalRedirectUrl);
    // request.getSession() creates a session if none exists, so the logger always receives one.
    authLogger.logSuccess(AuthLogger.Step.SESSION_EXPIRED, request.getSession());
    return view;
  }

  @ExceptionHandler(PageSessionExpiredException.class)
  @WrapRequest(loadCustomParts = true, performChecks = false)
  public ModelAndView handleSessionExpiredExc(final HttpServletRequest request) {
    if (ServletTools.isJsonExpectedResponse(request)) {
      Map<String, Object> model = new HashMap<>();
      model.put("success", Boolean.TRUE);
      // The client is expected to navigate to this relative path itself instead of receiving the
      // page.
      model.put("redirect", "session-expired");
      authLogger.logSuccess(AuthLogger.Step.SESSION_EXPIRED, request.getSession());
      return new ModelAndView(new MappingJackson2JsonView(), model);
    } else {
      // Delegating keeps the view and logging identical, so the log call is not repeated here.
      return sessionExpired(request);
    }
  }
}
