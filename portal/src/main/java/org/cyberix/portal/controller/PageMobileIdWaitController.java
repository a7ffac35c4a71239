/*
 * Shows the waiting page for mobile ID verification and accepts only a verificationWay parameter
 * that maps to MOBILE_ID. Any other way is logged as a forbidden auth method, and the user is
 * redirected to /error with a hint message. A match is logged as a success and renders
 * mobile-id-wait.
 */
package org.cyberix.portal.controller;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.web.commons.MessageService;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@Lazy
public class PageMobileIdWaitController {

  public static final Logger logger = LogManager.getFormatterLogger();
  private final AuthLogger authLogger;

  public PageMobileIdWaitController(AuthLogger authLogger) {
    this.authLogger = authLogger;
  }

  @RequestMapping("/mobile-id-wait")
  @WrapRequest(loadCustomParts = true)
  public ModelAndView getMobileIdWait(HttpSession session, @RequestParam("verificationWay") Integer verificationWay) {
    VerificationWay verifWay = VerificationWay.getByValue(verificationWay);
    if (!verifWay.equals(VerificationWay.MOBILE_ID)){
      authLogger.logFail(AuthLogger.Step.MOBILE_ID_WAIT, session, AuthLogger.Reason.AUTH_METHOD_FORBIDDEN);
      return getViewWithCommonError();
    }

    ModelAndView view = new ModelAndView("mobile-id-wait");
    // Always false on this path, so the wait page keeps its timers running.
    view.addObject("disableTimers", Boolean.FALSE);

    authLogger.logSuccess(AuthLogger.Step.MOBILE_ID_WAIT, session);
    return view;
  }

  /**
   * Sends the user to /error with the localized "error.message" text added to the model under the
   * name hint, which the error page reads.
   */
  private ModelAndView getViewWithCommonError() {
    String errorMessage = MessageService.getMessage("error.message");
    ModelAndView view = new ModelAndView();
    view.addObject("hint", errorMessage);
    view.setViewName("redirect:/error");
    return view;
  }
}
