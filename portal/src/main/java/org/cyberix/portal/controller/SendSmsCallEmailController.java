/*
 * Re-sends a login password to a user by SMS, outbound call or email, chosen by the authType
 * request parameter. The handler first checks a captcha if the portal config enables one and the
 * session needs it. For SMS it then checks the attempt limit. For SMS and call logins it turns the
 * login into a bare phone number and checks it against access lists. It then reads the pending
 * auth data that was cached under that login. For a call, the notification service supplies a new
 * password, which is written into the registration. For SMS and email, the cached password is
 * sent. Each successful branch returns a JSON redirect to the login page that carries a hint and a
 * status-polling URL. Failures are logged through authLogger and either shown as an error message
 * or rethrown as EncodedException, and the finally block updates the session's captcha error
 * count.
 */
package org.cyberix.portal.controller;

import static org.cyberix.portal.core.property.Module.VP_CONFIG;
import static org.cyberix.portal.core.property.modules.ConfigProperties.CALL_TIMEOUT;
import static org.cyberix.portal.core.property.modules.ConfigProperties.CAPTCHA_ENABLED;
import static org.cyberix.portal.core.property.modules.ConfigProperties.PASSWORD_TYPE;
import static org.cyberix.portal.core.property.modules.ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD;
import static org.cyberix.portal.exception.ErrorCode.FORBIDDEN;
import static org.cyberix.portal.exception.ErrorCode.INTERNAL_SERVER_ERROR;
import static org.cyberix.portal.exception.ErrorCode.SEND_ERROR;
import static org.cyberix.portal.object.VerificationWay.OUTBOUND_CALL;
import static org.cyberix.portal.object.VerificationWay.OUTBOUND_EMAIL;
import static org.cyberix.portal.tools.MercuryTools.getInstantValue;

import com.github.benmanes.caffeine.cache.Cache;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.ObjectUtils;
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
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.values.PasswordType;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.AccessDeniedException;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.AuthData;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.service.NotificationService;
import org.cyberix.portal.tools.AttemptManager;
import org.cyberix.portal.tools.Utils;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Контроллер для повторной отправки пароля
 */
@Controller
public class SendSmsCallEmailController {
    private static final Logger logger = LogManager.getFormatterLogger(RegistrationController.class);
    private final PropertiesDao propertiesDao;
    private final AccessListService accessListService;
    private final NotificationService notificationService;
    /**
     * Pending auth data keyed by the normalised login: the bare phone number for SMS and call, the
     * raw login for email. This controller only reads it, so a miss means nothing is pending and
     * the user is told to register again.
     */
    private final Cache<String, AuthData> outgoingSmsCache;
    private final AttemptManager attemptManager;
    private final UserRegistrar registrar;
    private final LocationTimezoneStorage timezoneStorage;
    private final PortalUrlHelper portalUrlHelper;
    private final AuthLogger authLogger;
    private final MercuryService mercuryService;

    public SendSmsCallEmailController(final PortalDatabase database,
                                     final CacheManager cacheManager,
                                     final AccessListService accessListService,
                                     final NotificationService notificationService,
                                     final AttemptManager attemptManager,
                                     final UserRegistrar registrar,
                                     final LocationTimezoneStorage timezoneStorage,
                                     final PortalUrlHelper portalUrlHelper,
                                     final AuthLogger authLogger,
                                     final MercuryService mercuryService) {
        this.propertiesDao = database.getProperties();
        this.accessListService = accessListService;
        this.notificationService = notificationService;
        // Fetched by name, so this string must match the name used wherever entries are put into
        // the cache.
        this.outgoingSmsCache = cacheManager.getCache("outgoingSmsCache");
        this.attemptManager = attemptManager;
        this.registrar = registrar;
        this.timezoneStorage = timezoneStorage;
        this.portalUrlHelper = portalUrlHelper;
        this.authLogger = authLogger;
        this.mercuryService = mercuryService;
    }

    /**
     * Повторная отправка пароля
     *
     * @param request Запрос
     * @return JSON с URL для переадресации пользователя
     * @throws URISyntaxException Исключение при построении redirect URL
     */
    @WrapRequest
    @ResponseBody
    @RequestMapping(
        path = "/send-sms-call-email",
        method = RequestMethod.POST,
        produces = "application/json;charset=UTF-8"
    )
    public String resend(final HttpServletRequest request, final HttpSession session) throws URISyntaxException {
        // Logged before any validation, so every press is recorded even when a later step fails.
        authLogger.logSuccess(
            AuthLogger.Step.LOGIN_SEND_SMS_BTN,
            session
        );

        final String authType = request.getParameter("authType");
        String login = request.getParameter("login");
        // defaultString turns a missing parameter into an empty string, so the concatenation below
        // and the redirect parameters never contain "null".
        String phonePrefix = StringUtils.defaultString(request.getParameter("phonePrefix"));
        String country = StringUtils.defaultString(request.getParameter("country"));
        final String captchaValue = StringUtils.defaultString(request.getParameter("captcha"));
        // Only a captcha failure or an exhausted SMS attempt limit sets this to false. Every other
        // exit, including errors and access-list redirects, leaves it true, so the finally block
        // resets the captcha error count.
        boolean isInputValid = true;
        final StopWatch watch = StopWatch.createStarted();
        try {
            final Portal portal = PortalLoad.getPortal(request);
            final Values properties = propertiesDao.getProperties(VP_CONFIG, portal.getId());
            final boolean captchaEnabled = properties.getOrDefault(CAPTCHA_ENABLED);
            // Both conditions must hold: the portal-wide CAPTCHA_ENABLED flag and the per-session
            // need reported by CaptchaUtils.
            if (captchaEnabled && CaptchaUtils.isCaptchaNeeded(session)) {
                final String errorKey = CaptchaUtils.validate(session, captchaValue);
                if (errorKey != null) {
                    authLogger.logFail(
                        AuthLogger.Step.SEND_SMS,
                        session,
                        AuthLogger.Reason.CAPTCHA
                    );
                    isInputValid = false;
                    // needCaptcha tells the client to show the captcha again, together with the
                    // localised error text.
                    return new JSONObject().put("success", false).put("needCaptcha", true).put("captchaError", MessageService.getMessage(errorKey)).toString();
                }
            }

            final RouterSession routerSession = RouterSession.forHttpSession(session);

            // A missing authType throws NullPointerException, and a name that is not a
            // VerificationWay constant makes valueOf throw IllegalArgumentException. Both fall to
            // the RuntimeException handler and become SEND_ERROR.
            final VerificationWay verifWay = VerificationWay.valueOf(authType.toUpperCase(Locale.ROOT));
            final String clientMac = routerSession.getUserMac();

            // Attempt limits are counted per client MAC and are checked only for SMS. Calls and
            // emails skip this check.
            if (verifWay == VerificationWay.OUTBOUND_SMS) {
                try {
                    attemptManager.checkAttempts(clientMac, properties);
                } catch (final LocalizedException ex) {
                    logger.debug(ex.getMessage());
                    authLogger.logFail(
                        AuthLogger.Step.SEND_SMS,
                        session,
                        AuthLogger.Reason.SMS_ATTEMPTS
                    );
                    isInputValid = false;
                    return Utils.showError(ex.getLocalizedMessage());
                }
            }

            // The first character of the login is dropped and replaced by phonePrefix, then
            // spaces, hyphens and plus signs are removed. For example, prefix "+7" and login "8
            // 912-345-67-89" give "+7 912-345-67-89" and then "79123456789". A null or empty login
            // throws here and ends as SEND_ERROR.
            if (!OUTBOUND_EMAIL.equals(verifWay)) {
                // Приводим логин к номеру телефона с префиксом, без пробелов, дефисов и плюсов
                login = (phonePrefix + login.substring(1)).replaceAll("[- +]", "");
                try {
                    // On denial the client is sent to the auth-error page, with the denied
                    // identity type and list type as lowercase query parameters.
                    accessListService.checkDefAccess(portal, login);
                } catch (final AccessDeniedException e) {
                    final List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("identity", e.getIdentityType().toLowerCase()));
                    params.add(new BasicNameValuePair("type", e.getListType().toLowerCase()));
                    final String errorRedirect = new URIBuilder()
                        .setPath(PortalUrlHelper.getPortalPathTo("auth-error"))
                        .setParameters(params)
                        .build()
                        .toString();
                    return Utils.jsonRedirect(errorRedirect);
                }
            }

            // The lookup must use the normalised login, because that is the key for SMS and call
            // entries.
            final AuthData authData = outgoingSmsCache.getIfPresent(login);
            if (authData == null) {
                authLogger.logFail(
                    AuthLogger.Step.SEND_SMS,
                    session,
                    AuthLogger.Reason.AUTH_NO_DATA
                );
                return Utils.showError(MessageService.getMessage("please.register.again"));
            }

            String password = authData.getPassword();

            // For a call, the cached password is replaced by the one the notification service
            // returns within CALL_TIMEOUT. A null result means the call produced no password.
            if (verifWay == OUTBOUND_CALL) {
                // При звонке пароль выдаёт сервис уведомлений
                final Duration timeout = properties.getOrDefault(CALL_TIMEOUT);
                password = notificationService.callUser(login, timeout);
                if (password == null) {
                    authLogger.logFail(
                        AuthLogger.Step.SEND_SMS,
                        session,
                        AuthLogger.Reason.GET_PASSWORD_CALL_FAILED
                    );
                    return Utils.showError(MessageService.getMessage("get.password.call.failed"));
                }
            }

            final String message;
            // Any VerificationWay constant other than these three reaches the default branch. Its
            // IllegalArgumentException is caught below and reported as SEND_ERROR.
            switch (verifWay) {
                case OUTBOUND_SMS:
                    final String apDomain = routerSession.getApDomain();
                    final String ssid = routerSession.getSsidName();
                    final String domain = routerSession.getUserDomain();
                    // The auth URL embeds the password, so the SMS can carry a direct login link.
                    final String authUrl = portalUrlHelper.getAuthUrl(request, password);

                    // The registration is found by client MAC, not by login. Without one the
                    // request is refused with FORBIDDEN, which passes through the catch blocks
                    // unchanged.
                    final Registration registration = registrar.getRegistration(clientMac);
                    if (registration == null) {
                        logger.error("User %s@%s not found", login, domain);
                        throw new EncodedException(FORBIDDEN);
                    }

                    final Instant expires = getInstantValue("Cyberix-User-Expires", registration.getAttributes());
                    // A registration without Cyberix-User-Expires fails here with
                    // NullPointerException, which is reported as SEND_ERROR.
                    Objects.requireNonNull(expires, "Cannot find Cyberix-User-Expires attribute in user attributes: " + registration);

                    // The expiry instant is shown in the access point domain's time zone, or in
                    // the storage's fallback zone, so the SMS states a local expiry time.
                    final ZoneId domainTimezone = timezoneStorage.getWithFallback(apDomain);
                    final ZonedDateTime userExpires = ZonedDateTime.ofInstant(expires, domainTimezone);

                    notificationService.sendSmsWithPassword(
                        login, password,
                        ssid, domain, portal,
                        apDomain, userExpires,
                        authUrl
                    );

                    message = MessageService.getMessage("get.password.wait.data.processing", login);
                    // The period is typed as Integer here and sent to the client as text, so it
                    // can pace its next resend.
                    final var smsEmailAttemptsPeriod = properties.<Integer>getOrDefault(SMS_EMAIL_ATTEMPTS_PERIOD);
                    // The client polls get-sms-status. A URISyntaxException from build is not
                    // caught and leaves the method as declared.
                    final String redirect = new URIBuilder()
                        .setPath(PortalUrlHelper.getPortalPathTo("login"))
                        .addParameter("login", login)
                        .addParameter("hint", message)
                        .addParameter("code", phonePrefix)
                        .addParameter("country", country)
                        .addParameter("checkStatus", "on")
                        .addParameter("checkStatusUrl", "get-sms-status")
                        .addParameter("authType", verifWay.name().toLowerCase())
                        .addParameter("smsEmailAttemptsPeriod", smsEmailAttemptsPeriod.toString())
                        .build()
                        .toString();
                    authLogger.logSuccess(
                        AuthLogger.Step.SEND_SMS,
                        session
                    );
                    return Utils.jsonRedirect(redirect);

                case OUTBOUND_CALL:
                    final String domain1 = routerSession.getUserDomain();

                    // As with SMS, the registration is keyed by client MAC, and a missing
                    // registration yields FORBIDDEN.
                    final Registration registration1 = registrar.getRegistration(clientMac);
                    if (registration1 == null) {
                        logger.error("User %s@%s not found", login, domain1);
                        throw new EncodedException(FORBIDDEN);
                    }

                    final PropertyGroup configGroup = propertiesDao.getGroup(
                        VP_CONFIG, portal.getId()
                    );
                    // The configured password type decides both the RADIUS attribute name and how
                    // the password is hashed before it is stored.
                    final PasswordType passwordType = propertiesDao.getSingleValueOrDefault(
                        configGroup, PASSWORD_TYPE
                    );

                    try {
                        // The ":=" operator is kept as part of the attribute, together with the
                        // hashed call password.
                        final MercuryAttribute passwordAttribute = new MercuryAttribute(
                            passwordType.getRadiusAttribute(),
                            ":=",
                            passwordType.getHashPassword(password)
                        );

                        // Only users that already exist are updated through mercuryService. A new
                        // user gets the password only through the registration's attribute list
                        // below.
                        if (!registration1.isNewUser()) {
                            mercuryService.editUser(login, domain1, Collections.singletonList(passwordAttribute));
                        }
                        // Every attribute with that name is removed before the new one is added,
                        // so the registration ends with exactly one password attribute.
                        registration1.getAttributes().removeIf(attr -> attr.getName().equals(passwordType.getRadiusAttribute()));
                        registration1.getAttributes().add(passwordAttribute);
                    } catch (final UnsupportedEncodingException | CyberixException | NoSuchAlgorithmException e) {
                        // Checked failures from hashing or the user update become
                        // INTERNAL_SERVER_ERROR, which the EncodedException catch rethrows as is.
                        throw new EncodedException(INTERNAL_SERVER_ERROR, e);
                    }

                    message = MessageService.getMessage("get.password.wait.call", login);
                    // Unlike SMS, the call redirect carries no attempts period and points the
                    // client at get-call-status.
                    final String redirect1 = new URIBuilder()
                        .setPath(PortalUrlHelper.getPortalPathTo("login"))
                        .addParameter("login", login)
                        .addParameter("hint", message)
                        .addParameter("code", phonePrefix)
                        .addParameter("country", country)
                        .addParameter("checkStatus", "on")
                        .addParameter("checkStatusUrl", "get-call-status")
                        .addParameter("authType", verifWay.name().toLowerCase())
                        .build()
                        .toString();
                    authLogger.logSuccess(
                        AuthLogger.Step.SEND_SMS,
                        session
                    );
                    return Utils.jsonRedirect(redirect1);

                case OUTBOUND_EMAIL:
                    final String ssid1 = routerSession.getSsidName();
                    notificationService.sendEmailWithPassword(
                        portal,
                        ssid1,
                        login,
                        password
                    );
                    message = MessageService.getMessage("get.password.wait.email", login);
                    // The email redirect has no phone code or country. Its attempts period uses a
                    // plain get with 60 as the fallback when the property is unset.
                    final String redirect2 = new URIBuilder()
                        .setPath(PortalUrlHelper.getPortalPathTo("login"))
                        .addParameter("login", login)
                        .addParameter("hint", message)
                        .addParameter("checkStatus", "on")
                        .addParameter("checkStatusUrl", "get-email-status")
                        .addParameter("authType", verifWay.name().toLowerCase())
                        .addParameter("smsEmailAttemptsPeriod", ObjectUtils.defaultIfNull(properties.get(SMS_EMAIL_ATTEMPTS_PERIOD), 60).toString())
                        .build()
                        .toString();
                    authLogger.logSuccess(
                        AuthLogger.Step.SEND_SMS,
                        session
                    );
                    return Utils.jsonRedirect(redirect2);

                default:
                    throw new IllegalArgumentException("Unknown verification way: " + verifWay);
            }
        } catch (final NgwException e) {
            // A failure from the notification gateway client is reported to the client only as
            // SEND_ERROR.
            authLogger.logFail(
                AuthLogger.Step.SEND_SMS,
                session,
                AuthLogger.Reason.NGW_ERROR
            );
            throw new EncodedException(SEND_ERROR);
        } catch (final EncodedException e) {
            // Kept ahead of the RuntimeException catch so that FORBIDDEN and INTERNAL_SERVER_ERROR
            // reach the client unchanged instead of becoming SEND_ERROR.
            throw e;
        } catch (final RuntimeException e) {
            // Covers every other unchecked failure, such as a bad authType, a short login or a
            // missing expiry attribute.
            logger.error("System error while send SMS", e);
            authLogger.logFail(
                AuthLogger.Step.SEND_SMS,
                session,
                AuthLogger.Reason.SYSTEM_ERROR
            );
            throw new EncodedException(SEND_ERROR);
        } finally {
            // This runs on every exit, including thrown exceptions. Only the two input failures
            // increment the counter; every other outcome resets it.
            if (isInputValid) {
                CaptchaUtils.resetErrors(session);
            } else {
                CaptchaUtils.incrementErrors(session);
            }

            watch.stop();
        }
    }
}
