/*
 * Handles the portal's POST /register form. It reads the portal's VP_CONFIG properties, then
 * checks the captcha, the phone number, the advertising and age consents, the access lists and the
 * optional name, family and email fields. It then builds a password, registers the user through
 * UserRegistrar and delivers or verifies the password in the way the chosen VerificationWay needs.
 * Outcomes come back as JSON, either an error from Utils.showError or a redirect from
 * Utils.jsonRedirect to a portal page. The private helpers cover FAN_ID and MOBILE_ID
 * authentication and config-driven field checks. A finally block updates the session's captcha
 * error counters and logs timing, and unexpected failures become a REGISTRATION_ERROR
 * EncodedException.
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

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.app.storage.LocationTimezoneStorage;
import org.cyberix.portal.app.util.AccessListService;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.auth.Registration;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.auth.UserRegistrar;
import org.cyberix.portal.auth.sats.SatsAuthenticator;
import org.cyberix.portal.auth.sats.SatsCode;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.AccessDeniedException;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.exception.NbiExecutionException;
import org.cyberix.portal.exception.NbiResponseException;
import org.cyberix.portal.exception.SatsException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.metrics.AuthMetrics;
import org.cyberix.portal.object.AuthData;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.object.papaya.MobileIDRegistrationDevice;
import org.cyberix.portal.service.NotificationService;
import org.cyberix.portal.service.PapayaService;
import org.cyberix.portal.tools.AttemptManager;
import org.cyberix.portal.tools.MercuryTools;
import org.cyberix.portal.tools.Utils;
import org.cyberix.portal.tools.ValidationTools;
import org.cyberix.portal.web.commons.MessageService;
import org.cyberix.portal.web.commons.exceptions.BadRequestException;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RegistrationController {

    /**
     * A formatter logger, so messages may use printf-style patterns.
     */
    private static final Logger logger = LogManager.getFormatterLogger(RegistrationController.class);

    private final PropertiesDao propertiesDao;
    private final UserRegistrar userRegistrar;
    private final UserAuthenticator authenticator;
    private final AccessListService accessListService;
    /**
     * Used only by fanIdAuth, for the SATS lookup and authentication steps.
     */
    private final SatsAuthenticator satsAuthenticator;
    private final NotificationService notificationService;
    /**
     * Maps the normalized login to its AuthData. register writes the generated password here
     * before delivery.
     */
    private final Cache<String, AuthData> outgoingSmsCache;
    /**
     * Consulted only on the OUTBOUND_SMS path, keyed by the client MAC.
     */
    private final AttemptManager attemptsManager;
    /**
     * Resolves the AP domain's time zone so the SMS states the expiry in local time.
     */
    private final LocationTimezoneStorage timezoneStorage;
    private final PortalUrlHelper portalUrlHelper;
    private final AuthLogger authLogger;
    private final AuthMetrics authMetrics;
    /**
     * Used only by mobileIdAuth.
     */
    private final PapayaService papayaService;

    /**
     * Spring injects the collaborators. Two fields are derived rather than passed in: the
     * properties DAO comes from the database, and the SMS cache is looked up by name once here.
     */
    public RegistrationController(PortalDatabase database,
                                  CacheManager cacheManager,
                                  UserRegistrar userRegistrar,
                                  AccessListService accessListService,
                                  UserAuthenticator authenticator,
                                  NotificationService notificationService,
                                  SatsAuthenticator satsAuthenticator,
                                  AttemptManager attemptsManager,
                                  LocationTimezoneStorage timezoneStorage,
                                  PortalUrlHelper portalUrlHelper,
                                  AuthLogger authLogger,
                                  AuthMetrics authenticationMetrics,
                                  PapayaService papayaService) {
        this.propertiesDao = database.getProperties();
        this.userRegistrar = userRegistrar;
        this.authenticator = authenticator;
        this.notificationService = notificationService;
        this.satsAuthenticator = satsAuthenticator;
        this.accessListService = accessListService;
        this.outgoingSmsCache = cacheManager.getCache("outgoingSmsCache");
        this.attemptsManager = attemptsManager;
        this.timezoneStorage = timezoneStorage;
        this.portalUrlHelper = portalUrlHelper;
        this.authLogger = authLogger;
        this.authMetrics = authenticationMetrics;
        this.papayaService = papayaService;
    }

    /**
     * Функция, обрабатывающая запрос регистрации нового пользователя
     *
     * @param request               запрос
     * @param session               сессия
     * @param login                 логин
     * @param phonePrefix           префикс телефона
     * @param clientName            имя
     * @param clientFamily          фамилия
     * @param clientEmail           email
     * @param captchaValue          ответ пользователя на задание из капчи
     * @return JSON-ответ с ошибкой либо с адресом перенаправления
     */
    @ResponseBody
    @WrapRequest
    @RequestMapping(value = "/register",
            method = RequestMethod.POST,
            produces = "application/json;charset=UTF-8")
    public String register(HttpServletRequest request,
                           HttpSession session,
                           @RequestParam("authType") String authType,
                           @RequestParam("login") String login,
                           @RequestParam(value = "phonePrefix", required = false, defaultValue = "") String phonePrefix,
                           @RequestParam(value = "fanId", required = false) String fanId,
                           @RequestParam(value = "clientName", required = false) String clientName,
                           @RequestParam(value = "clientFamily", required = false) String clientFamily,
                           @RequestParam(value = "clientEmail", required = false) String clientEmail,
                           @RequestParam(value = "country", required = false) String country,
                           @RequestParam(value = "allowAdvertising", required = false) String allowAdvertising,
                           @RequestParam(value = "ageConfirmed", required = false) String ageConfirmed,
                           @RequestParam(value = "captcha", required = false) String captchaValue) {
        // Tells the finally block whether to reset or increment the session's captcha error
        // counter. Only the captcha, phone, additional-field and SMS-attempt failures set it to
        // false.
        boolean isInputValid = true;
        authLogger.logSuccess(AuthLogger.Step.REGISTER_FORM_SUBMIT, session);
        // valueOf throws IllegalArgumentException for an unknown authType. For example
        // "outbound_sms" maps to OUTBOUND_SMS, but "foo" fails. Because this is before the try,
        // such a failure skips the REGISTRATION_ERROR mapping and the captcha counters.
        VerificationWay verifWay = VerificationWay.valueOf(authType.toUpperCase(Locale.ROOT));
        session.setAttribute("authTypeName", verifWay.name());
        // Metrics are counted before any validation, so every submission with a valid authType
        // counts as a started registration, even when it is rejected later.
        authMetrics.incrementStartedAuthentications(verifWay);
        authMetrics.incrementStartRegistration();
        String authUrl;
        // Times the whole attempt; it is stopped and logged in finally.
        StopWatch watch = StopWatch.createStarted();
        try {
            Portal portal = PortalLoad.getPortal(request);
            // Every config decision below reads from this one Values object for the current
            // portal.
            Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.VP_CONFIG,
                    portal.getId());
            boolean registrationEnabled = properties.getOrDefault(ConfigProperties.REG_ENABLED);
            boolean fanIdEnabled = properties.getOrDefault(ConfigProperties.AUTH_METHOD_FAN_ID);
            // The endpoint stays open when either flag is on. The flags are not compared with
            // verifWay here.
            if (!registrationEnabled && !fanIdEnabled) {
                // если регистрация выключена и фан ид выключен, возвращаем NOT_FOUND
                throw new EncodedException(ErrorCode.NOT_FOUND);
            }

            // если капча включена и нужна в текущей сессии, то валидируем значение
            boolean captchaEnabled = properties.getOrDefault(ConfigProperties.CAPTCHA_ENABLED);
            if (captchaEnabled && CaptchaUtils.isCaptchaNeeded(session)) {
                // validate returns a message key when the answer is rejected and null when it is
                // accepted.
                String errorKey = CaptchaUtils.validate(session, captchaValue);
                if (errorKey != null) {
                    authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.CAPTCHA);
                    isInputValid = false;
                    // needCaptcha tells the client to show the captcha again along with the error.
                    return new JSONObject()
                            .put("success", false)
                            .put("needCaptcha", true)
                            .put("error", MessageService.getMessage(errorKey)).toString();
                }
            }

            // Every way except OUTBOUND_EMAIL treats the login as a phone number.
            if (!VerificationWay.OUTBOUND_EMAIL.equals(verifWay)) {
                try {
                    // The exception message becomes the user-facing error text.
                    ValidationTools.checkPhone(phonePrefix, login);
                } catch (IllegalArgumentException e) {
                    isInputValid = false;
                    authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.PHONE_INCORRECT);
                    return Utils.showError(e.getMessage());
                }
                // Joins the prefix and the number, then strips hyphens, spaces and plus signs. For
                // example "+7" and "912 345-67-89" become "79123456789". This normalized form is
                // what the cache, the access list and the registrar receive.
                login = (phonePrefix + login).replaceAll("[- +]", "");
            }

            // A checked HTML checkbox submits "on". Any other value, or a missing parameter,
            // counts as not given.
            boolean advertAllowed = "on".equals(allowAdvertising);
            // Yields an error only when the feature is enabled, marked required and the box is
            // unchecked.
            String errorAdvert = checkRequiredParam(
                    advertAllowed,
                    ConfigProperties.ALLOW_ADVERTISING,
                    ConfigProperties.ADVERTISING_REQUIRED,
                    "page.index.advertisement.approval.required",
                    properties);
            if (errorAdvert != null) {
                authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.ADVERT_NOT_ALLOWED);
                return Utils.showError(errorAdvert);
            }

            boolean isAgeConfirmed = "on".equals(ageConfirmed);
            String errorAgeConfirmation = checkRequiredParam(
                    isAgeConfirmed,
                    ConfigProperties.AGE_CONFIRMATION_ENABLED,
                    ConfigProperties.AGE_CONFIRMATION_REQUIRED,
                    "page.index.age.confirm.required",
                    properties);
            if (errorAgeConfirmation != null) {
                authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.AGE_NOT_CONFIRMED);
                return Utils.showError(errorAgeConfirmation);
            }

            // The access list is checked only for phone logins.
            if (!VerificationWay.OUTBOUND_EMAIL.equals(verifWay)) {
                try {
                    accessListService.checkDefAccess(portal, login);
                } catch (AccessDeniedException e) {
                    List<NameValuePair> params = new ArrayList<>();
                    // The exception's identity and list types are passed in lower case as query
                    // parameters, so the auth-error page can show which list blocked the login.
                    params.add(new BasicNameValuePair("identity", e.getIdentityType().toLowerCase()));
                    params.add(new BasicNameValuePair("type", e.getListType().toLowerCase()));
                    String errorRedirect = new URIBuilder()
                            .setPath(PortalUrlHelper.getPortalPathTo("auth-error"))
                            .setParameters(params)
                            .build()
                            .toString();
                    return Utils.jsonRedirect(errorRedirect);
                }
            }

            // generate password
            int pwdLength = properties.getOrDefault(ConfigProperties.PASSWORD_LENGTH);
            boolean letters = properties.getOrDefault(ConfigProperties.PASSWORD_LETTERS_ENABLED);
            boolean numbers = properties.getOrDefault(ConfigProperties.PASSWORD_NUMBERS_ENABLED);
            boolean specCharacters = properties.getOrDefault(ConfigProperties.PASSWORD_SPECIAL_CHARACTERS_ENABLED);
            // Uses the configured length and character classes. FAN_ID and OUTBOUND_CALL replace
            // this value further down.
            String password = Utils.generatePassword(pwdLength, letters, numbers, specCharacters);
            // Stored before the attempt check and registration, so the entry exists even if a
            // later step returns an error.
            outgoingSmsCache.put(login, new AuthData(password));

            List<MercuryAttribute> attributes;
            // defaultString turns missing parameters into empty strings, so the helper treats null
            // and empty the same.
            try {
                // get additional authorization parameters
                attributes = getAdditionalParams(StringUtils.defaultString(clientName), StringUtils.defaultString(clientFamily), StringUtils.defaultString(clientEmail), properties);
            } catch (LocalizedException e) {
                // The localized message serves as both the logged reason and the error shown to
                // the user.
                authLogger.logFail(AuthLogger.Step.REGISTRATION, session, e.getLocalizedMessage());
                logger.debug(e.getLocalizedMessage());
                isInputValid = false;
                return Utils.showError(e.getLocalizedMessage());
            }

            // A missing country becomes an empty string for the redirect query parameters.
            country = StringUtils.defaultString(country);

            // логин - это телефон либо email
            if (login.contains("@")) {
                // A login containing '@' is treated as an email, otherwise as a phone number. If
                // the additional email field was also accepted, the list holds two Operator-Email
                // attributes.
                attributes.add(new MercuryAttribute("Operator-Email", ":=", login));
            } else {
                attributes.add(new MercuryAttribute("Operator-Phone", ":=", login));
            }
            // Always added, with operator "="; the other attributes here use ":=".
            attributes.add(new MercuryAttribute("Advertising-Permitted", "=", Boolean.toString(advertAllowed)));
            if (isAgeConfirmed) {
                // The age comes from portal config, not from user input.
                Integer confirmedAge = properties.getOrDefault(ConfigProperties.AGE_CONFIRMATION_VALUE);
                attributes.add(new MercuryAttribute("Confirmed-Age", ":=", Integer.toString(confirmedAge)));
            }

            // The router session attached to the HTTP session supplies the MAC, SSID, domains and
            // router used below.
            RouterSession routerSession = RouterSession.forHttpSession(session);
            String clientMac = routerSession.getUserMac();

            // Only OUTBOUND_SMS reaches the attempt limit; email and the other ways skip it.
            if (verifWay == VerificationWay.OUTBOUND_SMS) {
                try {
                    // checks attempts to get password via sms or email
                    attemptsManager.checkAttempts(clientMac, properties);
                } catch (LocalizedException ex) {
                    logger.debug(ex.getMessage());
                    isInputValid = false;
                    authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.SMS_ATTEMPTS);
                    return Utils.showError(ex.getLocalizedMessage());
                }
            }

            if (verifWay == VerificationWay.FAN_ID) {
                // The optional fanId parameter becomes the password, so it is null when the
                // parameter was not sent.
                password = fanId;
            }

            if (verifWay == VerificationWay.OUTBOUND_CALL) {
                Duration timeout = properties.getOrDefault(ConfigProperties.CALL_TIMEOUT);
                // The call's result becomes the password. A null result stops the attempt before
                // any registration.
                password = notificationService.callUser(login, timeout);
                if (password == null) {
                    authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.GET_PASSWORD_CALL_FAILED);
                    return Utils.showError(MessageService.getMessage("get.password.call.failed"));
                }
            }

            // user registration process
            Registration registration = userRegistrar.registerUser(login, password, attributes, verifWay, request);

            String ssid = routerSession.getSsidName();
            String domain = routerSession.getUserDomain();
            String portalName = routerSession.getPortalName();
            String apDomain = routerSession.getApDomain();
            Router router = routerSession.getRouter();
            String nasMac = routerSession.getRouterMac();
            // Identifies the client by MAC, portal name and the SSID/domain pair. It is used by
            // the inbound, FAN_ID and MOBILE_ID cases.
            HotspotKey hotspotKey = new HotspotKey(clientMac, portalName, new NameDomain(ssid, domain));

            // Each supported case logs success and returns a JSON redirect to the page that
            // continues the flow for that way.
            switch (verifWay) {
                case DEMO:
                    // DEMO puts the password itself in the hint and the query string, so the login
                    // page receives the credentials directly.
                    String message = MessageService.getMessage("get.password.demo.password", password);
                    String redirect = new URIBuilder()
                            .setPath(PortalUrlHelper.getPortalPathTo("login"))
                            .addParameter("login", login)
                            .addParameter("password", password)
                            .addParameter("hint", message)
                            .addParameter("code", phonePrefix)
                            .addParameter("country", country)
                            .addParameter("authType", VerificationWay.DEMO.name())
                            .build()
                            .toString();
                    authLogger.logSuccess(AuthLogger.Step.REGISTRATION, session);
                    return Utils.jsonRedirect(redirect);
                case OUTBOUND_SMS:
                    // The auth URL is built from the password and goes into the SMS text.
                    authUrl = portalUrlHelper.getAuthUrl(request, password);
                    // Registration must return Cyberix-User-Expires for SMS users. If it is missing,
                    // requireNonNull throws, and the RuntimeException catch turns that into
                    // REGISTRATION_ERROR after the registration has already happened.
                    Instant expires =  MercuryTools.getInstantValue("Cyberix-User-Expires", registration.getAttributes());
                    Objects.requireNonNull(expires, "Cannot find Cyberix-User-Expires attribute in user attributes: " + registration);
                    // Falls back to a default zone when the AP domain has none stored.
                    ZoneId domainTimezone = timezoneStorage.getWithFallback(apDomain);
                    ZonedDateTime userExpires = ZonedDateTime.ofInstant(expires, domainTimezone);
                    notificationService.sendSmsWithPassword(login, password, ssid, domain, portal, apDomain, userExpires, authUrl);
                    message = MessageService.getMessage("get.password.wait.data.processing", login);
                    redirect = new URIBuilder()
                            .setPath(PortalUrlHelper.getPortalPathTo("login"))
                            .addParameter("login", login)
                            .addParameter("hint", message)
                            .addParameter("code", phonePrefix)
                            .addParameter("country", country)
                            .addParameter("checkStatus", "on")
                            .addParameter("checkStatusUrl", "get-sms-status")
                            .addParameter("authType", verifWay.name().toLowerCase())
                            .addParameter("smsEmailAttemptsPeriod", ObjectUtils.defaultIfNull(properties.get(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD), 60).toString())
                            .build()
                            .toString();
                    authLogger.logSuccess(AuthLogger.Step.REGISTRATION, session);
                    return Utils.jsonRedirect(redirect);
                case OUTBOUND_EMAIL:
                    // Email delivery has no attempt check and no expiry lookup, unlike the SMS
                    // case.
                    notificationService.sendEmailWithPassword(portal, ssid, login, password);
                    message = MessageService.getMessage("get.password.wait.email", login);
                    redirect = new URIBuilder()
                            .setPath(PortalUrlHelper.getPortalPathTo("login"))
                            .addParameter("login", login)
                            .addParameter("hint", message)
                            .addParameter("checkStatus", "on")
                            .addParameter("checkStatusUrl", "get-email-status")
                            .addParameter("authType", verifWay.name().toLowerCase())
                            .addParameter("smsEmailAttemptsPeriod", ObjectUtils.defaultIfNull(properties.get(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD), 60).toString())
                            .build()
                            .toString();
                    authLogger.logSuccess(AuthLogger.Step.REGISTRATION, session);
                    return Utils.jsonRedirect(redirect);
                case OUTBOUND_CALL:
                    // The call was already placed before registration, so this case only builds
                    // the wait redirect.
                    message = MessageService.getMessage("get.password.wait.call", login);
                    redirect = new URIBuilder()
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
                    authLogger.logSuccess(AuthLogger.Step.REGISTRATION, session);
                    return Utils.jsonRedirect(redirect);
                case INBOUND_SMS:
                case INBOUND_CALL:
                    // The AuthData keeps both the password and the way, so the notification
                    // service can tell an inbound SMS from an inbound call.
                    AuthData authData = new AuthData(password, verifWay);
                    notificationService.getIncomingEvent(login, authData, hotspotKey, router, nasMac, apDomain);
                    redirect = new URIBuilder()
                            .setPath(PortalUrlHelper.getPortalPathTo("wait-call-sms"))
                            .addParameter("login", login)
                            .addParameter("code", phonePrefix)
                            .addParameter("country", country)
                            .addParameter("verificationWay",  String.valueOf(verifWay.getIndex()))
                            .build()
                            .toString();
                    authLogger.logSuccess(AuthLogger.Step.REGISTRATION, session);
                    return Utils.jsonRedirect(redirect);
                case FAN_ID:
                    // FAN_ID authenticates immediately and sends the client to the poll page. A
                    // SatsException from here is handled by its own catch below.
                    fanIdAuth(routerSession, hotspotKey, login, fanId);
                    authLogger.logSuccess(AuthLogger.Step.REGISTRATION, session);
                    return Utils.jsonRedirect(PortalUrlHelper.getPortalPathTo("poll"));
                case ESIA:
                case ALFA_ID:
                case SBER_ID:
                    // These ways are rejected here, after registerUser has already run.
                    throw new BadRequestException("Unsupported auth type");
                case MOBILE_ID:
                    // false covers both a disabled Papaya service and a failed post. In that case
                    // no success is logged.
                    boolean successfullySent = mobileIdAuth(login, password, hotspotKey, router, nasMac);
                    if (!successfullySent) {
                        return Utils.showError(MessageService.getMessage("mobile.id.unknown.error"));
                    }
                    redirect = new URIBuilder()
                            .setPath(PortalUrlHelper.getPortalPathTo("mobile-id-wait"))
                            .addParameter("verificationWay", String.valueOf(verifWay.getIndex()))
                            .build()
                            .toString();
                    authLogger.logSuccess(AuthLogger.Step.REGISTRATION, session);
                    return Utils.jsonRedirect(redirect);
                default:
                    throw new IllegalArgumentException("Unknown auth type: " + verifWay);
            }
        } catch (LocalizedException ex) {
            authLogger.logFail(AuthLogger.Step.REGISTRATION, session, ex.getLocalizedMessage());
            return Utils.showError(MessageService.getMessage(ex.getMessageKey()));
        } catch (SatsException e) {
            authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.SATS_ERROR);
            // The SATS exception's raw message is shown to the user.
            return Utils.showError(e.getMessage());
        } catch (NbiExecutionException | NbiResponseException e) {
            authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.NBI_ERROR);
            // Any NBI failure is reduced to the generic nbi.error text.
            return Utils.showError(MessageService.getMessage("nbi.error"));
        } catch (CyberixException | NgwException | RuntimeException | URISyntaxException e) {
            authLogger.logFail(AuthLogger.Step.REGISTRATION, session, AuthLogger.Reason.SYSTEM_ERROR);
            logger.error("System error while register new client", e);
            throw new EncodedException(ErrorCode.REGISTRATION_ERROR);
        } finally {
            // обновляем счетчики ошибок и успехов в сессии
            if (isInputValid) {
                // Reached on success and on every error path that left isInputValid true.
                CaptchaUtils.resetErrors(session);
            } else {
                CaptchaUtils.incrementErrors(session);
            }
            watch.stop();
            // The supplier defers building the string until debug logging is enabled.
            logger.debug(() -> "Finish register attempt in " + watch);
        }
    }

    /**
     * Runs SATS first (a lookup by hotspot key and router MAC, then FAN_ID authentication with the
     * phone and fan ID), then the portal's own authenticator with the fan ID as password. Success
     * is counted and the user is updated only if no step throws; any CyberixException goes back to
     * register.
     */
    private void fanIdAuth(RouterSession session, HotspotKey hotspotKey, String phone, String fanId) throws CyberixException {
        // The returned user is discarded; only the call's effect or exception matters here.
        satsAuthenticator.getUserByMac(hotspotKey, session.getRouterMac());
        satsAuthenticator.authenticate(hotspotKey, session.getRouterMac(), SatsCode.FAN_ID, phone, fanId, null, null);
        HotspotUser user = authenticator.authenticate(phone, fanId, hotspotKey, session.getRouter(), session.getRouterMac());
        authMetrics.incrementSuccessAuthentications(VerificationWay.FAN_ID);
        authenticator.updateAuthenticatedUser(user);
    }

    private boolean mobileIdAuth(String phone, String password, HotspotKey hotspotKey, Router router, String nasMac) {
        // When the service is disabled, nothing is posted and register shows a generic Mobile ID
        // error.
        if (!papayaService.isServiceEnabled()) {
            return false;
        }

        MobileIDRegistrationDevice device = new MobileIDRegistrationDevice(
                phone, password, hotspotKey, router, nasMac
        );
        // The device carries the phone and the generated password together with hotspot and router
        // details. The boolean result is whether the post succeeded.
        return papayaService.postMobileIdAuthentication(device);
    }

    /**
     * Returns a localized error message, or null when the input is acceptable. For example,
     * enabled=true, required=true and provided=false gives the message for errorMsg; if either
     * flag is false the result is null whatever was provided.
     */
    private String checkRequiredParam(boolean provided,
                                       Property<Boolean> enabledProperty,
                                       Property<Boolean> requiredProperty,
                                       String errorMsg,
                                       Values properties) {
        boolean enabled = properties.getOrDefault(enabledProperty);
        boolean required = properties.getOrDefault(requiredProperty);
        if (enabled && required && !provided) {
            return MessageService.getMessage(errorMsg);
        }
        return null;
    }

    /**
     * @param clientName         имя
     * @param clientFamily       фамилия
     * @param email              email
     * @param properties         свойства портала
     * @return возвращаем список параметров
     */
    private static List<MercuryAttribute> getAdditionalParams(String clientName, String clientFamily, String email, Values properties) throws LocalizedException {

        // Returns a new mutable list because register appends more attributes to it.
        List<MercuryAttribute> attributes = new ArrayList<>();
        // Master switch: when it is off, no field is validated and the list stays empty.
        Boolean additionalParams = properties.getOrDefault(ConfigProperties.ADDITIONAL_AUTH_PARAMS);
        if (additionalParams) {
            Boolean authParamName = properties.getOrDefault(ConfigProperties.AUTH_PARAM_NAME);
            if (authParamName) {
                boolean required = properties.getOrDefault(ConfigProperties.AUTH_PARAM_NAME_REQUIRED);
                boolean empty = clientName.isEmpty();
                // && binds tighter than ||, so an empty name is accepted only when not required. A
                // non-empty name must always pass isValidClientName. For example, required=true
                // with "" goes to the validator, while required=false with "" is valid at once.
                boolean valid = !required && empty || ValidationTools.isValidClientName(clientName);
                if (!valid) {
                    throw new LocalizedException("First name is invalid: " + clientName, "first.name.invalid.message");
                }
                // Only non-empty values become attributes, so an accepted empty field adds
                // nothing.
                if (!empty) {
                    attributes.add(new MercuryAttribute("Operator-Name", ":=", clientName));
                }
            }

            Boolean authParamFamily = properties.getOrDefault(ConfigProperties.AUTH_PARAM_FAMILY);
            if (authParamFamily) {
                boolean required = properties.getOrDefault(ConfigProperties.AUTH_PARAM_FAMILY_REQUIRED);
                boolean empty = clientFamily.isEmpty();
                // Same rule as the first name, using the last-name validator.
                boolean valid = !required && empty || ValidationTools.isValidClientLastName(clientFamily);
                if (!valid) {
                    throw new LocalizedException("Family is invalid: " + clientFamily, "second.name.invalid.message");
                }
                if (!empty) {
                    attributes.add(new MercuryAttribute("Operator-Family", ":=", clientFamily));
                }
            }

            Boolean authParamEmail = properties.getOrDefault(ConfigProperties.AUTH_PARAM_EMAIL);
            if (authParamEmail) {
                boolean required = properties.getOrDefault(ConfigProperties.AUTH_PARAM_EMAIL_REQUIRED);
                boolean empty = email.isEmpty();
                // Same rule again, with the email checked by commons-validator's EmailValidator.
                boolean valid = !required && empty || EmailValidator.getInstance().isValid(email);
                if (!valid) {
                    throw new LocalizedException("Email is invalid: " + email, "email.invalid.message");
                }
                if (!empty) {
                    attributes.add(new MercuryAttribute("Operator-Email", ":=", email));
                }
            }
        }
        return attributes;
    }

}
