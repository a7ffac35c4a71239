/*
 * Answers browser polling about whether an outgoing SMS, call or email could be sent. It reads
 * only the AuthData entry that outgoingSmsCache holds under the login value, which is a phone
 * number or an email address. A missing entry or a null Boolean status means the result is still
 * pending and is reported as "-1"; true and false map to "1" and "0". The SMS and email endpoints
 * also copy the failure flag into the ObjectGetCodeAttempt stored in attemptsCache under the
 * session's client MAC. Both caches are resolved once in the constructor and shared by all three
 * endpoints.
 */
package org.cyberix.portal.controller;

import com.github.benmanes.caffeine.cache.Cache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.AuthData;
import org.cyberix.portal.object.ObjectGetCodeAttempt;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.web.commons.MessageService;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller to operate with notification status retrieved from SMS status server
 */
@Controller
public class NotificationStatusController {

    /**
     * Values of sendingResultState: "1" sent, "0" gate error, "-1" outcome not yet known.
     */
    private static final String STATE_SUCCESS = "1";
    private static final String STATE_FAIL = "0";
    private static final String STATE_UNKNOWN = "-1";

    private final PropertiesDao propertiesDao;
    /**
     * One cache serves SMS, call and email, keyed by whatever the client passes as "login".
     */
    private final Cache<String, AuthData> outgoingSmsCache;
    /**
     * Keyed by the client MAC from the router session, not by login.
     */
    private final Cache<String, ObjectGetCodeAttempt> attemptsCache;
    private final AuthLogger authLogger;

    /**
     * Constructor with injections
     * @param database portal database
     * @param cacheManager cache manager
     * @param authLogger logging manager
     */
    @Autowired
    public NotificationStatusController(
            PortalDatabase database, CacheManager cacheManager, AuthLogger authLogger
    ) {
        // Looked up once here, so every request reuses the same cache instances and the same
        // properties DAO.
        propertiesDao = database.getProperties();
        outgoingSmsCache = cacheManager.getCache("outgoingSmsCache");
        attemptsCache = cacheManager.getCache("attemptsCache");
        this.authLogger = authLogger;
    }

    /**
     * Method to retrieve current SMS status from a cache
     * @param request HTTP request
     * @param session HTTP session
     * @param phoneNumber client's phone number
     * @return current SMS status for whole period of checking
     */
    @RequestMapping(
            value = "/get-sms-status",
            produces = "application/json;charset=UTF-8"
    )
    @WrapRequest(loadCustomParts = true)
    public @ResponseBody String getSmsStatus(
            HttpServletRequest request, HttpSession session,
            @RequestParam("login") String phoneNumber) {

        JSONObject resultJson = new JSONObject();

        // getIfPresent returns null for absent or expired keys; that case and a null status both
        // fall through to the pending reply.
        AuthData authData = outgoingSmsCache.getIfPresent(phoneNumber);
        if (authData != null && authData.getStatus() != null) {
            RouterSession routerSession = RouterSession.forHttpSession(session);
            String clientMac = routerSession.getUserMac();
            ObjectGetCodeAttempt objectGetCode = attemptsCache.getIfPresent(clientMac);

            String resultMessage;

            if (authData.getStatus()) {
                // The number is shown with a leading "+", so a login of 79991234567 is displayed
                // as +79991234567.
                resultMessage = MessageService.getMessage("get.password.wait.sms", "+" + phoneNumber);
            } else {
                resultMessage = MessageService.getMessage("sms.gate.error.message", "+" + phoneNumber);
                authLogger.logFail(AuthLogger.Step.WAIT_CALL_SMS, routerSession, AuthLogger.Reason.SMS_GATE_ERROR);

                // Portal settings are read only on failure, to decide whether the client should
                // hide the resend controls.
                Portal portal = PortalLoad.getPortal(request);
                PropertyGroup group = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG,
                        portal.getId());

                boolean restrictSms = propertiesDao.getSingleValueOrDefault(group, ConfigProperties.RESTRICT_SMS);
                // The flag is set only when SMS are not restricted and this MAC already has at
                // least three attempts; e.g. with 3 attempts the flag is sent, with 2 it is not,
                // and with no attempt entry it is never sent.
                if (!restrictSms && objectGetCode != null && objectGetCode.getNumOfAttempts() >= 3) {
                    resultJson.put("hideAfterError", true);
                }
            }
            // Records on the attempt whether this send failed and stores the object back under the
            // same MAC.
            if (objectGetCode != null) {
                objectGetCode.setError(!authData.getStatus());
                attemptsCache.put(clientMac, objectGetCode);
            }
            resultJson.put("sendingResult", resultMessage);
            resultJson.put("sendingResultState", authData.getStatus() ? STATE_SUCCESS : STATE_FAIL);
        } else {
            String resultMessage = MessageService.getMessage("get.password.wait.data.processing");
            resultJson.put("sendingResult", resultMessage);
            resultJson.put("sendingResultState", STATE_UNKNOWN);
        }

        return resultJson.toString();
    }

    /**
     * Method to retrieve current call status from a cache
     * @param session HTTP session
     * @param phoneNumber client's phone number
     * @return current SMS status for whole period of checking
     */
    @RequestMapping(
            value = "/get-call-status",
            produces = "application/json;charset=UTF-8"
    )
    public @ResponseBody String getCallStatus(HttpSession session, @RequestParam("login") String phoneNumber) {

        JSONObject resultJson = new JSONObject();

        // Reads the same cache as the SMS endpoint, keyed by the login phone number.
        AuthData authData = outgoingSmsCache.getIfPresent(phoneNumber);
        if (authData != null && authData.getStatus() != null) {
            // On success nothing is added, so the reply is the empty object "{}" with no
            // sendingResultState key.
            if (!authData.getStatus()) {
                authLogger.logFail(AuthLogger.Step.WAIT_CALL_SMS,
                        RouterSession.forHttpSession(session), AuthLogger.Reason.SMS_GATE_ERROR);
                // The message key is taken from the entry's info field rather than a fixed key, so
                // the gate's reported reason selects the text.
                resultJson.put("sendingResult", MessageService.getMessage(authData.getInfo()));
                resultJson.put("sendingResultState", STATE_FAIL);
            }
        } else {
            // Unlike the SMS and email endpoints, the pending reply carries no message text.
            resultJson.put("sendingResultState", STATE_UNKNOWN);
        }

        return resultJson.toString();
    }

    /**
     * Method to retrieve current email status from a cache
     * @param session HTTP session
     * @param email client's email
     * @return current email status for whole period of checking
     */
    @RequestMapping(
            value = "/get-email-status",
            produces = "application/json;charset=UTF-8"
    )
    public @ResponseBody String getEmailStatus(HttpSession session, @RequestParam("login") String email) {

        JSONObject resultJson = new JSONObject();

        // Email delivery results share the SMS cache, keyed here by the email address.
        AuthData authData = outgoingSmsCache.getIfPresent(email);
        if (authData != null && authData.getStatus() != null) {
            RouterSession routerSession = RouterSession.forHttpSession(session);
            String clientMac = routerSession.getUserMac();
            ObjectGetCodeAttempt objectGetCode = attemptsCache.getIfPresent(clientMac);

            String resultMessage;

            if (authData.getStatus()) {
                resultMessage = MessageService.getMessage("get.password.wait.email", email);
            } else {
                // Unlike SMS failures, email failures never set hideAfterError.
                resultMessage = MessageService.getMessage("get.password.email.failed", email);
                authLogger.logFail(AuthLogger.Step.WAIT_EMAIL, routerSession, AuthLogger.Reason.EMAIL_GATE_ERROR);
            }
            if (objectGetCode != null) {
                objectGetCode.setError(!authData.getStatus());
                attemptsCache.put(clientMac, objectGetCode);
            }
            resultJson.put("sendingResult", resultMessage);
            resultJson.put("sendingResultState", authData.getStatus() ? STATE_SUCCESS : STATE_FAIL);
        } else {
            String resultMessage = MessageService.getMessage("get.password.wait.data.processing");
            resultJson.put("sendingResult", resultMessage);
            resultJson.put("sendingResultState", STATE_UNKNOWN);
        }

        return resultJson.toString();
    }
}
