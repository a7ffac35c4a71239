/*
 * Receives asynchronous Mobile ID callbacks and serves the browser's polling and SMS-code
 * endpoints for that flow, with PapayaService doing the actual authentication work. The two
 * JSON-body POST endpoints are driven by the status server and key everything by authReqId; they
 * always answer an empty 200 whatever the outcome. The three browser-facing endpoints find the
 * user's device MAC in the RouterSession bound to the HTTP session. They answer with a JSON string
 * holding a status, an optional localized hint and an optional redirectUrl of "index" or "poll". A
 * missing MAC or status always produces a hint plus a redirect to "index".
 */
package org.cyberix.portal.controller;

import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.papaya.PapayaAuthenticationStatus;
import org.cyberix.portal.object.papaya.PapayaOtpSession;
import org.cyberix.portal.service.PapayaService;
import org.cyberix.portal.service.PapayaService.AuthenticationStatus;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.papaya.client.model.SmsCodeCheckResponse;
import org.json.JSONObject;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MobileIdController {
    /**
     * A formatter logger interprets %s placeholders in the String.format style, which the later
     * calls that pass the MAC as an argument rely on; messages built by concatenation are logged
     * as-is.
     */
    private static final Logger logger = LogManager.getFormatterLogger(MobileIdController.class);

    private final PapayaService service;

    public MobileIdController(PapayaService papayaService) {
        this.service = papayaService;
    }

    /**
     * Sets mobile id status
     *
     * @param status mobile id status
     * @return page/response from request. Technically there is no response here
     * since mobile Id status server sends request about status
     */
    @PostMapping(value = "/mobileid/send/status",
            consumes = "application/json", produces = "text/html")
    public ResponseEntity<String> setMobileIdStatus(@RequestBody PapayaAuthenticationStatus status) {
        /*
         * Note that Papaya class field `status` is of type Papaya class `AuthenticationStatusEnum`
         * We must later map it back into our service enumeration by the name of enumeration value
         */
        Optional<AuthenticationStatus> authenticationStatus = Optional.ofNullable(status.getStatus())
                .map(it -> AuthenticationStatus.getByName(it.name()));

        // Both values must be present for any action; Optional.map yields an empty Optional when
        // getByName returns null, so a status name with no matching service constant also lands in
        // the else branch.
        if (authenticationStatus.isPresent() && status.getAuthReqId() != null) {
            switch (authenticationStatus.get()) {
                // Only this branch completes the login; the service's boolean result is logged but
                // changes nothing in the reply.
                case AUTHENTICATED -> {
                    boolean authenticated = service.authenticate(status.getAuthReqId());
                    if (authenticated) {
                        logger.debug("MobileID user with id " + status.getAuthReqId() + " successfully authenticated");
                    } else {
                        logger.error("Can't authenticate MobileID User with id " + status.getAuthReqId());
                    }
                }
                // Each negative outcome is forwarded to the service together with the specific
                // status, so the status later read by getAuthenticationStatus can tell these cases
                // apart.
                case UNAUTHENTICATED,
                        UNSUPPORTED_OPERATOR,
                        FAILED -> {
                    logger.error("Authentication failed for authReqId: " + status.getAuthReqId() + ". Status: " + authenticationStatus.get());
                    service.authenticationFail(authenticationStatus.get(), status.getAuthReqId());
                }
                // Any other constant, such as OTP_STARTED or AUTHENTICATION_REQUEST_SENT, is only
                // logged here and never reaches the service.
                default -> logger.error("Status " + authenticationStatus.get() + " is now allowed here for authReqId: " + status.getAuthReqId());
            }
        } else {
            // Also reached when the status is present but authReqId is null, so the message's
            // "status null" wording does not always match the real cause.
            logger.error("Can't authenticate authReqId " + status.getAuthReqId() + " with status null");
        }
        // The reply is 200 with no body in every branch, so the status server gets no signal about
        // success or failure.
        return ResponseEntity.ok().build();
    }

    /**
     * Starts Otp session
     *
     * @param session otp session
     * @return page/response from request. Technically there is no response here
     * since mobile Id status server sends request
     */
    @PostMapping(value = "/mobileid/sms/otp/start",
            consumes = "application/json", produces = "text/html")
    public ResponseEntity<String> startOtp(@RequestBody PapayaOtpSession session) {
        // Only the authReqId from the body is used; the reply is an empty 200 regardless of what
        // the service does.
        service.requireSmsCodeFromUser(session.getAuthReqId());
        return ResponseEntity.ok().build();
    }

    /**
     * Checks sms status
     *
     * @param code    code from sms
     * @param request current request
     * @return correct/incorrect status
     */
    @RequestMapping(value = "/mobileid/check/sms", produces = "application/json;charset=UTF-8")
    @WrapRequest(loadCustomParts = true)
    public String getSmsCodeStatus(@RequestParam("code") String code,
                                   HttpServletRequest request) {
        // The MAC comes from the HTTP session, not from the request, so this endpoint works only
        // for a browser that kept its portal session.
        RouterSession session = RouterSession.forHttpSession(request.getSession());
        String deviceMac = session.getUserMac();
        JSONObject resultJson = new JSONObject();

        // Without a MAC there is nothing to check the code against, so the user is sent back to
        // "index" with status failed.
        if (deviceMac == null) {
            logger.error("Can't find user's device in a cache. Try to authenticate again");
            var hint = MessageService.getMessage("mobile.id.mac.not.found");
            resultJson.put("hint", hint);
            resultJson.put("redirectUrl", "index");
            resultJson.put("mobileIdSmsStatus", SmsCodeCheckResponse.failed);
            return resultJson.toString();
        }

        // The check result drives the whole reply: limit_reached and failed end the attempt with a
        // redirect to "index", correct triggers the MAC login, and incorrect keeps the user on the
        // code form.
        var response = service.checkSmsStatus(deviceMac, code);

        // The enum constant's name is sent as-is, e.g. "incorrect", so the client must compare
        // against these lowercase names.
        resultJson.put("mobileIdSmsStatus", response.name());
        switch (response) {
            case limit_reached -> {
                var limitReachedHint = MessageService.getMessage("mobile.id.sms.check.limit.reached");
                resultJson.put("hint", limitReachedHint);
                resultJson.put("redirectUrl", "index");
            }
            case failed -> {
                var smsFailedHint = MessageService.getMessage("mobile.id.sms.check.failed");
                resultJson.put("hint", smsFailedHint);
                resultJson.put("redirectUrl", "index");
            }
            case correct -> {
                // A correct code does not by itself log the user in; the login is completed here
                // by MAC, and only if it succeeds is the user sent on to "poll".
                boolean authenticated = service.authenticateByMac(deviceMac);
                if (authenticated) {
                    logger.debug("MobileID user with MAC " + deviceMac + " successfully authenticated");
                    resultJson.put("redirectUrl", "poll");
                } else {
                    logger.error("Can't authenticate MobileID User with MAC " + deviceMac);
                    var authenticationByMacFailedHint = MessageService.getMessage("mobile.id.mac.authenticate.failure");
                    resultJson.put("hint", authenticationByMacFailedHint);
                    resultJson.put("redirectUrl", "index");
                }
            }
            // No redirectUrl is set here, so the client stays on the form and can submit another
            // code until the service reports limit_reached.
            case incorrect -> {
                String promptToTryAgain = MessageService.getMessage("mobile.id.sms.wrong.code");
                resultJson.put("hint", promptToTryAgain);
            }
        }

        return resultJson.toString();
    }

    /**
     * Tries to move user's auth by MAC
     *
     * @param request current request
     * @return Authentication Status
     */
    @RequestMapping(value = "/mobileid/mac/auth", produces = "application/json;charset=UTF-8")
    @WrapRequest(loadCustomParts = true)
    public String tryAgainByMac(HttpServletRequest request) {
        // Asks the service to post a fresh Mobile ID authentication request for the MAC stored in
        // this session.
        RouterSession routerSession = RouterSession.forHttpSession(request.getSession());
        String deviceMac = routerSession.getUserMac();
        JSONObject resultJson = new JSONObject();

        // With no MAC in the session no request can be posted, so FAILED and a redirect to "index"
        // are returned.
        if (deviceMac == null) {
            logger.error("Can't get user MAC from session! Can't send reauthenticate");
            var macNotFoundInMobileIdSessionHint = MessageService.getMessage("mobile.id.mac.not.found");
            resultJson.put("hint", macNotFoundInMobileIdSessionHint);
            resultJson.put("mobileIdStatus", AuthenticationStatus.FAILED.getStatus());
            resultJson.put("redirectUrl", "index");
            return resultJson.toString();
        }

        boolean postSucceeded = service.postMobileIdAuthenticationByMac(deviceMac);

        if (postSucceeded) {
            // Success sets no redirectUrl; the client only learns that a request was sent and must
            // check the outcome separately.
            resultJson.put("mobileIdStatus", AuthenticationStatus.AUTHENTICATION_REQUEST_SENT.getStatus());
        } else {
            var cantReauthenticateByMobileId = MessageService.getMessage("mobile.id.mac.authenticate.failure");
            resultJson.put("hint", cantReauthenticateByMobileId);
            resultJson.put("mobileIdStatus", AuthenticationStatus.FAILED.getStatus());
            resultJson.put("redirectUrl", "index");
        }

        return resultJson.toString();
    }

    /**
     * Checks status for mobile id authentication
     *
     * @param request current request
     * @return Authentication Status
     */
    @RequestMapping(
            value = "/mobileid/check/status",
            produces = "application/json;charset=UTF-8")
    @WrapRequest(loadCustomParts = true)
    public String getAuthenticationStatus(HttpServletRequest request) {
        RouterSession routerSession = RouterSession.forHttpSession(request.getSession());
        // The MAC from the session is passed without a null check; a null result from the service
        // is handled below the same way as a missing cache entry.
        AuthenticationStatus authenticationStatus = service.getAuthenticationStatusByMac(routerSession.getUserMac());
        JSONObject resultJson = new JSONObject();

        // A missing status is reported as FAILED with the generic unknown-error hint, as the log
        // says the entry may be absent or evicted.
        if (authenticationStatus == null) {
            resultJson.put("mobileIdStatus", AuthenticationStatus.FAILED.getStatus());
            logger.error("User %s MobileID status is empty. Either forbidden or cache evicted", routerSession.getUserMac());
            var hint = MessageService.getMessage("mobile.id.unknown.error");
            resultJson.put("hint", hint);
            resultJson.put("redirectUrl", "index");
            return resultJson.toString();
        }
        // The status is always sent first, so branches below that add nothing still give the
        // client a usable reply.
        resultJson.put("mobileIdStatus", authenticationStatus.getStatus());

        switch (authenticationStatus) {
            // Only AUTHENTICATED sends the user on to "poll"; the three negative statuses below
            // each redirect to "index" with their own hint.
            case AUTHENTICATED -> {
                logger.debug("User %s authenticated through MobileID. Redirecting.", routerSession.getUserMac());
                resultJson.put("redirectUrl", "poll");
            }
            case UNAUTHENTICATED -> {
                logger.debug("User %s is not authenticated in MobileID. Redirecting to index and showing error", routerSession.getUserMac());
                var unsupportedOperatorMessage = MessageService.getMessage("mobile.id.unauthenticated.error");
                resultJson.put("hint", unsupportedOperatorMessage);
                resultJson.put("redirectUrl", "index");
            }
            case UNSUPPORTED_OPERATOR -> {
                logger.debug("User %s operator is not supported by MobileID. Redirecting to index and showing error", routerSession.getUserMac());
                var unsupportedOperatorMessage = MessageService.getMessage("mobile.id.unsupported.operator.error");
                resultJson.put("hint", unsupportedOperatorMessage);
                resultJson.put("redirectUrl", "index");
            }
            case FAILED -> {
                logger.debug("User %s is not authenticated due some unknown error of MobileID. Redirecting to index and showing error", routerSession.getUserMac());
                var mobileIdAuthFailedMessage = MessageService.getMessage("mobile.id.unknown.error");
                resultJson.put("hint", mobileIdAuthFailedMessage);
                resultJson.put("redirectUrl", "index");
            }
            // OTP_STARTED adds neither a hint nor a redirect, leaving the client to show the code
            // entry form. Statuses not listed in this switch, such as AUTHENTICATION_REQUEST_SENT,
            // also return only mobileIdStatus.
            case OTP_STARTED -> {
                logger.debug("For user %s started an MobileID OTP Session. Showing code enter form", routerSession.getUserMac());
            }
        }

        return resultJson.toString();
    }
}
