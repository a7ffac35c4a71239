package org.cyberix.portal.controller;

import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.NotificationService;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.notification.ConfigurationInfo;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller handles page with phone numbers to wait for inbound call/sms
 */
@Controller
@Lazy
public class PageWaitCallSmsController {

    /**
     * The no-argument form names the logger after the calling class.
     */
    public static final Logger logger = LogManager.getFormatterLogger();

    /**
     * Services
     */
    private final AuthLogger authLogger;
    private final NotificationService notificationService;

    public PageWaitCallSmsController(AuthLogger authLogger, NotificationService notificationService) {
        this.authLogger = authLogger;
        this.notificationService = notificationService;
    }

    /**
     * Prepare page with phone numbers to which user have to call/send sms for inbound login authentication
     *
     * @param phone user's phone number for which user wait inbound call/sms from soft on ngw
     * @param verWay verification way value, must be inbound sms or inbound call
     */
    @RequestMapping("/wait-call-sms")
    @WrapRequest(loadCustomParts = true)
    public ModelAndView getWaitCallSmsPage(HttpSession session, @RequestParam("login") String phone,
                                           @RequestParam("verificationWay") Integer verWay) {

        // Check and get AuthType for substituting to view title
        VerificationWay verWayValue = VerificationWay.getByValue(verWay);
        // Only inbound SMS and inbound call are allowed. Any other way is logged as a forbidden
        // method and sent to the error page.
        if (!verWayValue.equals(VerificationWay.INBOUND_SMS) && !verWayValue.equals(VerificationWay.INBOUND_CALL)) {
            authLogger.logFail(AuthLogger.Step.WAIT_CALL_SMS, session, AuthLogger.Reason.AUTH_METHOD_FORBIDDEN);
            return getViewWithCommonError();
        }
        // The lowercased verification way goes into the view title.
        String authType = verWayValue.toString().toLowerCase();

        ConfigurationInfo ngwConfInfo = notificationService.getConfigurationInfo();
        // An unreachable notification gateway ends the request with an NGW_NOT_AVAILABLE error,
        // not the generic error page.
        if (ngwConfInfo == null) {
            logger.error("Cyberix-ngw is not available");
            authLogger.logFail(AuthLogger.Step.WAIT_CALL_SMS, session, AuthLogger.Reason.NGW_ERROR);
            throw new EncodedException(ErrorCode.NGW_NOT_AVAILABLE);
        }

        // SMS uses the gateway's incoming-SMS numbers, and calls use its incoming-call numbers.
        List<String> phonesForInbound = verWayValue == VerificationWay.INBOUND_SMS ?
                ngwConfInfo.getNumbersForIncomingSms() : ngwConfInfo.getNumbersForIncomingCalls();

        ModelAndView view = new ModelAndView("wait-call-sms");

        view.addObject("phonesForInbound", phonesForInbound);
        view.addObject("authType", authType);
        // Login as a phone
        view.addObject("login", phone);
        view.addObject("disableTimers", Boolean.FALSE);

        authLogger.logSuccess(AuthLogger.Step.WAIT_CALL_SMS, session);
        return view;
    }

    /**
     * Prepare a view redirecting to the error page with an error message
     *
     * @return ModelAndView to error page
     */
    private ModelAndView getViewWithCommonError() {
        // Error hint
        String errorMessage = MessageService.getMessage("error.message");
        ModelAndView view = new ModelAndView();
        // Error hint
        view.addObject("hint", errorMessage);
        view.setViewName("redirect:/error");

        return view;
    }

}
