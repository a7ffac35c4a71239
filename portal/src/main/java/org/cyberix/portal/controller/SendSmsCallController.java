/*
 * Handles the portal's POST request to send a one-time password by SMS or by phone call, and
 * answers with JSON that either shows an error or redirects the browser. The flow runs in order:
 * optional captcha check, per-device attempt limit for SMS, phone normalization, portal access
 * lists, lookup of cached login data, then the chosen delivery. The SMS path reads the device's
 * registration to state the account expiry in the access point domain's time zone. Failures inside
 * the flow are logged through AuthLogger and mostly surface as EncodedException codes. The finally
 * block updates the session's captcha error counter according to whether input was judged valid.
 */
package org.cyberix.portal.controller;

import com.github.benmanes.caffeine.cache.Cache;

import java.net.URISyntaxException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.storage.LocationTimezoneStorage;
import org.cyberix.portal.app.util.AccessListService;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.auth.Registration;
import org.cyberix.portal.auth.UserRegistrar;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.AccessDeniedException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.AuthData;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.NotificationService;
import org.cyberix.portal.tools.AttemptManager;
import org.cyberix.portal.tools.MercuryTools;
import org.cyberix.portal.tools.Utils;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller; all collaborators are injected through the constructor and kept in final
 * fields, so the instance holds no per-request state.
 */
@Controller
public class SendSmsCallController {
    private static final Logger logger = LogManager.getFormatterLogger(RegistrationController.class);
    private final PropertiesDao propertiesDao;
    private final AccessListService accessListService;
    private final NotificationService notificationService;
    /**
     * Shared cache of login results keyed by normalized phone number; this controller only reads
     * it and expects an entry to exist before the send request arrives.
     */
    private final Cache<String, AuthData> outgoingSmsCache;
    private final AttemptManager attemptManager;
    private final UserRegistrar registrar;
    private final LocationTimezoneStorage timezoneStorage;
    private final PortalUrlHelper portalUrlHelper;
    private final AuthLogger authLogger;

    /**
     * Resolves the properties DAO and the named cache once at construction, so every request uses
     * the same cache instance.
     */
    public SendSmsCallController(PortalDatabase database, CacheManager cacheManager, AccessListService accessListService, NotificationService notificationService, AttemptManager attemptManager, UserRegistrar registrar, LocationTimezoneStorage timezoneStorage, PortalUrlHelper portalUrlHelper, AuthLogger authLogger) {
        this.propertiesDao = database.getProperties();
        this.accessListService = accessListService;
        this.notificationService = notificationService;
        this.outgoingSmsCache = cacheManager.getCache("outgoingSmsCache");
        this.attemptManager = attemptManager;
        this.registrar = registrar;
        this.timezoneStorage = timezoneStorage;
        this.portalUrlHelper = portalUrlHelper;
        this.authLogger = authLogger;
    }

    @WrapRequest
    @ResponseBody
    @RequestMapping(path = "/send-sms-call", method = RequestMethod.POST, produces = "application/json;charset=" +
            "UTF-8")
    public String resend(HttpServletRequest request, HttpSession session) throws URISyntaxException {
        // Logged before any validation, so every press of the send button is recorded even when
        // the request later fails.
        authLogger.logSuccess(AuthLogger.Step.LOGIN_SEND_SMS_BTN, session);

        String authType = request.getParameter("authType");
        // Drops the first character of the login parameter; this runs before the try block, so a
        // failure here skips the handlers and the captcha bookkeeping in finally.
        String partPhone = request.getParameter("login").substring(1);
        String phonePrefix = StringUtils.defaultString(request.getParameter("phonePrefix"));
        String country = StringUtils.defaultString(request.getParameter("country"));
        String captchaValue = StringUtils.defaultString(request.getParameter("captcha"));
        // Only the captcha and SMS attempt-limit failures clear this flag; every other exit,
        // including access denial and errors, counts as valid input and resets captcha errors.
        boolean isInputValid = true;
        StopWatch watch = StopWatch.createStarted();
        try {
            // captcha
            Portal portal = PortalLoad.getPortal(request);
            Values properties = propertiesDao.getProperties(Module.VP_CONFIG, portal.getId());
            boolean captchaEnabled = properties.getOrDefault(ConfigProperties.CAPTCHA_ENABLED);
            // The captcha is enforced only when the portal enables it and the session marks it as
            // needed; a null error key means the value passed.
            if (captchaEnabled && CaptchaUtils.isCaptchaNeeded(session)) {
                String errorKey = CaptchaUtils.validate(session, captchaValue);
                if (errorKey != null) {
                    authLogger.logFail(AuthLogger.Step.SEND_SMS, session, AuthLogger.Reason.CAPTCHA);
                    isInputValid = false;
                    return new JSONObject()
                            .put("success", false)
                            .put("needCaptcha", true)
                            .put("captchaError", MessageService.getMessage(errorKey))
                            .toString();
                }
            }

            RouterSession routerSession = RouterSession.forHttpSession(session);
            // An unknown or missing authType makes valueOf throw a RuntimeException, which is
            // reported as SYSTEM_ERROR and SEND_ERROR while captcha errors are still reset.
            VerificationWay verifWay = VerificationWay.valueOf(authType.toUpperCase(Locale.ROOT));
            String clientMac = routerSession.getUserMac();
            // The attempt limit is counted per client MAC and applies only to outbound SMS; calls
            // are not limited here.
            if (verifWay == VerificationWay.OUTBOUND_SMS) {
                try {
                    attemptManager.checkAttempts(clientMac, properties);
                } catch (LocalizedException ex) {
                    logger.debug(ex.getMessage());
                    authLogger.logFail(AuthLogger.Step.SEND_SMS, session, AuthLogger.Reason.SMS_ATTEMPTS);
                    isInputValid = false;
                    return Utils.showError(ex.getLocalizedMessage());
                }
            }

            // normalize phone: drop dashes, spaces and plus signs
            String phone = (phonePrefix + partPhone).replaceAll("[- +]", "");

            // access to send sms (whitelist and blacklist)
            try {
                // Checked against the normalized phone, so formatting differences in the input
                // cannot bypass the lists; for example prefix "+7" with "999 123-45-67" becomes
                // "79991234567".
                accessListService.checkDefAccess(portal, phone);
            } catch (AccessDeniedException e) {
                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("identity", e.getIdentityType().toLowerCase()));
                params.add(new BasicNameValuePair("type", e.getListType().toLowerCase()));
                // The denial carries the lowercased identity and list type as query parameters on
                // the auth-error page path.
                return Utils.jsonRedirect(new URIBuilder().setPath(PortalUrlHelper.getPortalPathTo("auth-error")).setParameters(params).build().toString());
            }

            // пользователь уже должен прийти с результатами обработки login
            AuthData authData = outgoingSmsCache.getIfPresent(phone);
            // The cache lookup only hits when the earlier login step stored its data under the
            // same normalized number; a miss asks the user to register again.
            if (authData == null) {
                authLogger.logFail(AuthLogger.Step.SEND_SMS, session, AuthLogger.Reason.AUTH_NO_DATA);
                return Utils.showError(MessageService.getMessage("please.register.again"));
            }

            String password = authData.getPassword();
            // refresh password if call flow
            if (verifWay == VerificationWay.OUTBOUND_CALL) {
                Duration timeout = properties.getOrDefault(ConfigProperties.CALL_TIMEOUT);
                // For calls, the cached password is replaced by the value returned from the call;
                // a null result means the call did not succeed and stops the flow before any
                // redirect.
                password = notificationService.callUser(phone, timeout);
                if (password == null) {
                    authLogger.logFail(AuthLogger.Step.SEND_SMS, session,
                            AuthLogger.Reason.GET_PASSWORD_CALL_FAILED);
                    return Utils.showError(MessageService.getMessage("get.password.call.failed"));
                }
            }

            switch (verifWay) {
                case OUTBOUND_SMS:
                    String apDomain = routerSession.getApDomain();
                    String ssid = routerSession.getSsidName();
                    String domain = routerSession.getUserDomain();
                    String authUrl = portalUrlHelper.getAuthUrl(request, password);
                    // The registration is found by client MAC rather than by phone; without one
                    // the request fails with FORBIDDEN.
                    Registration registration = registrar.getRegistration(clientMac);
                    if (registration == null) {
                        logger.error("User %s@%s not found", phone, domain);
                        throw new EncodedException(ErrorCode.FORBIDDEN);
                    }
                    Instant expires = MercuryTools.getInstantValue("Cyberix-User-Expires", registration.getAttributes());
                    // A registration without Cyberix-User-Expires throws NullPointerException here,
                    // which is reported as SEND_ERROR.
                    Objects.requireNonNull(expires,
                            "Cannot find Cyberix-User-Expires attribute in user attributes: " + registration);
                    // The expiry instant is shown in the time zone of the access point's domain,
                    // so the SMS text matches local time at that location.
                    ZoneId domainTimezone = timezoneStorage.getWithFallback(apDomain);
                    ZonedDateTime userExpires = ZonedDateTime.ofInstant(expires, domainTimezone);
                    notificationService.sendSmsWithPassword(phone, password, ssid, domain, portal, apDomain,
                            userExpires, authUrl);
                    String message = MessageService.getMessage("get.password.wait.data.processing", phone);
                    Integer smsAttemptsPeriod =
                            properties.getOrDefault(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD);
                    // Sends the browser back to the login page with status polling turned on; the
                    // SMS variant polls get-sms-status and also passes the configured attempts
                    // period so the page can pace retries.
                    String redirect = new URIBuilder().setPath(PortalUrlHelper.getPortalPathTo("login"))
                            .addParameter("login", phone)
                            .addParameter("hint", message)
                            .addParameter("code", phonePrefix)
                            .addParameter("country", country)
                            .addParameter("checkStatus", "on")
                            .addParameter("checkStatusUrl", "get-sms-status")
                            .addParameter("authType", verifWay.name().toLowerCase())
                            .addParameter("smsEmailAttemptsPeriod", smsAttemptsPeriod.toString())
                            .build()
                            .toString();
                    authLogger.logSuccess(AuthLogger.Step.SEND_SMS, session);
                    return Utils.jsonRedirect(redirect);
                case OUTBOUND_CALL:
                    message = MessageService.getMessage("get.password.wait.call", phone);
                    // The call variant polls get-call-status and carries no attempts period.
                    redirect = new URIBuilder().setPath(PortalUrlHelper.getPortalPathTo("login"))
                            .addParameter("login", phone)
                            .addParameter("hint", message)
                            .addParameter("code", phonePrefix)
                            .addParameter("country", country)
                            .addParameter("checkStatus", "on")
                            .addParameter("checkStatusUrl", "get-call-status")
                            .addParameter("authType", verifWay.name().toLowerCase())
                            .build()
                            .toString();
                    authLogger.logSuccess(AuthLogger.Step.SEND_SMS, session);
                    return Utils.jsonRedirect(redirect);
                default:
                    // Reached only for verification ways other than SMS and call; the exception is
                    // caught below and reported as SYSTEM_ERROR.
                    throw new IllegalArgumentException("Unknown verification way: " + verifWay);
            }
        } catch (NgwException e) {
            // Any NgwException raised inside the try is recorded as NGW_ERROR and turned into
            // SEND_ERROR for the client.
            authLogger.logFail(AuthLogger.Step.SEND_SMS, session, AuthLogger.Reason.NGW_ERROR);
            throw new EncodedException(ErrorCode.SEND_ERROR);
        } catch (EncodedException e) {
            // Rethrown unchanged so codes already chosen, such as FORBIDDEN for a missing
            // registration, are not replaced by the RuntimeException handler below.
            throw e;
        } catch (RuntimeException e) {
            // Catch-all for unexpected runtime failures, including the missing-expiry and enum
            // lookup cases; the stack trace goes to the application log.
            logger.error("System error while send SMS", e);
            authLogger.logFail(AuthLogger.Step.SEND_SMS, session, AuthLogger.Reason.SYSTEM_ERROR);
            throw new EncodedException(ErrorCode.SEND_ERROR);
        } finally {
            // Runs on every exit from the try, including returns and exceptions, so failed captcha
            // or attempt checks always increment the session counter and all other outcomes reset
            // it.
            if (isInputValid) {
                CaptchaUtils.resetErrors(session);
            } else {
                CaptchaUtils.incrementErrors(session);
            }
            watch.stop();
        }
    }
}
