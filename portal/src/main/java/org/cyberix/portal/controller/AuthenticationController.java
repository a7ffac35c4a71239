/*
 * Authenticates hotspot users against RADIUS by login and password in two ways. One handler looks
 * up a user pre-registered by the device MAC and uses its User-Name attribute as the login; the
 * other takes a posted form and answers in JSON. Both pass through the private authenticate
 * method, which builds a HotspotKey from the router session, calls the authenticator, counts the
 * success metric, confirms SMS status and clears the "authTypeName" session attribute. The JSON
 * handler sets that attribute when it is absent, checks captcha, login and password first, and in
 * its finally block resets or increments the captcha error counter. A CreditLimitException thrown
 * by a handler here becomes a redirect to /credit-limit.
 */
package org.cyberix.portal.controller;

import com.google.common.base.Strings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.auth.Registration;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.auth.UserRegistrar;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CreditLimitException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.exception.NbiExecutionException;
import org.cyberix.portal.exception.NbiResponseException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.metrics.AuthMetrics;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.NotificationService;
import org.cyberix.portal.tools.MercuryTools;
import org.cyberix.portal.tools.ValidationTools;
import org.cyberix.portal.web.commons.MessageService;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер страниц для задач аутентификации в radius сервере по SMS/паролю
 */
@Controller
public class AuthenticationController {
    private static final Logger logger = LogManager.getFormatterLogger(AuthenticationController.class);

    private final AuthLogger authLogger;

    private final PropertiesDao propertiesDao;

    private final UserAuthenticator authenticator;

    private final UserRegistrar registrar;

    private final NotificationService notificationService;

    private final AuthMetrics authMetrics;

    /**
     * Конструктор класса аутентификации.
     *
     * @param database              подключение к базе
     * @param authenticator         интерфейс авторизации пользователей
     * @param registrar             регистратор пользователя
     * @param notificationService   сервис отправки SMS-сообщений
     * @param authLogger            логгер процесса авторизации
     * @param authMetrics           обработчик метрик аутентификации
     */
    public AuthenticationController(
            PortalDatabase database,
            UserAuthenticator authenticator,
            UserRegistrar registrar,
            NotificationService notificationService,
            AuthLogger authLogger,
            AuthMetrics authMetrics) {

        this.registrar = registrar;
        this.authLogger = authLogger;
        // Only the properties DAO is kept from the database; the JSON handler reads the portal's
        // config group through it on each attempt.
        this.propertiesDao = database.getProperties();
        this.authenticator = authenticator;
        this.notificationService = notificationService;
        this.authMetrics = authMetrics;
    }

    /**
     * Метод перехвата действия с перенаправлением. Выполняет аутентификацию Radius-пользователя, предварительно
     * зарегистрированного по MAC-адресу устройства пользователя.
     *
     * <p>Сначала извлекает MAC-адрес пользователя из сессии.</p>
     * <p>Если для данного MAC в базе запись не находится, возвращает ошибку 403.</p>
     * <p>Если Radius-логин в данной записи отсутствует, также возвращает ошибку 403.</p>
     *
     * @param password Пароль пользователя для аутентификации в Radius
     * @param httpRequest HTTP-запрос клиента (будет использоваться для извлечения SSID, домена и MAC)
     * @return ModelAndView с редиректом на страницу выбора тарифов, если Radius-аутентификация успешна
     */
    @RequestMapping("/auth/{password}")
    @WrapRequest
    public ModelAndView auth(@PathVariable("password") String password,
                             HttpServletRequest httpRequest) {

        final HttpSession httpSession = httpRequest.getSession();
        // The MAC is taken from the router session, not from the request parameters, so this
        // handler depends on the session already holding router data.
        final RouterSession session = RouterSession.forHttpSession(httpSession);
        final String macAddress = session.getUserMac();

        Registration userRegistration;
        // A missing registration for this MAC means the device was never pre-registered; this is
        // answered with FORBIDDEN before any RADIUS call.
        userRegistration = registrar.getRegistration(macAddress);

        if (userRegistration == null) {
            logger.error(() -> "Cannot find pre-registered user with MAC: " + macAddress);
            authLogger.logFail(AuthLogger.Step.AUTHENTICATION,
                    httpSession, AuthLogger.Reason.ACCESS_DENIED);

            throw new EncodedException(ErrorCode.FORBIDDEN);
        }

        // The RADIUS login is the value of the User-Name attribute; a registration without it is
        // refused the same way as no registration.
        MercuryAttribute attrUserName =
                MercuryTools.findAttribute("User-Name", userRegistration.getAttributes());

        if (attrUserName == null) {
            logger.error(() -> "Pre-registered user with MAC " + macAddress + " has no User-Name attribute!");
            authLogger.logFail(AuthLogger.Step.AUTHENTICATION,
                    httpSession, AuthLogger.Reason.ACCESS_DENIED);

            throw new EncodedException(ErrorCode.FORBIDDEN);
        }

        final String radiusLogin = attrUserName.getValue();

        // Any exception from authenticate, including localized ones, is logged with login and MAC
        // and rethrown as a generic AUTHENTICATION_ERROR.
        try {
            authenticate(radiusLogin, password, httpRequest);
        } catch (Exception e) {
            logger.warn(() -> "Failed to authenticate user with login " + radiusLogin + "(mac: " + macAddress + ")");
            throw new EncodedException(ErrorCode.AUTHENTICATION_ERROR, e);
        }

        return new ModelAndView("redirect:/tariffs");
    }

    /**
     * Действие, выполняющее аутентификацию пользователя.
     *
     * @param login           Логин пользователя.
     * @param phonePrefix     Код страны номера телефона пользователя. Может быть пустым.
     *                        Если пустой, метод считает, что логин не является номером телефона.
     * @param password        Пароль пользователя.
     * @param captcha         Введённое значение капчи. Может быть <code>null</code>.
     * @param httpRequest     Http-запрос клиента.
     * @return                JSON-ответ с результатом аутентификации
     * @throws EncodedException если произошла неизвестная ошибка
     * @see                   AlfaIdController#auth(HttpServletRequest)
     */
    @RequestMapping(value = "/authentication", method = RequestMethod.POST,
            produces = "application/json;charset=UTF-8")
    @ResponseBody
    @WrapRequest
    public String auth(@RequestParam("login") String login,
                       @RequestParam(value = "phonePrefix", required = false, defaultValue = "") String phonePrefix,
                       @RequestParam("password") String password,
                       @RequestParam(value = "captcha", required = false) String captcha,
                       HttpServletRequest httpRequest) {

        final Portal portal = PortalLoad.getPortal(httpRequest);
        final HttpSession httpSession = httpRequest.getSession();
        authLogger.logSuccess(AuthLogger.Step.LOGIN_PAGE_ENTER_BTN, httpSession);

        // Если способ аутентификации ещё не выбран, считаем её начатой по паролю
        String authTypeName = (String) httpSession.getAttribute("authTypeName");
        if (authTypeName == null) {
            authTypeName = VerificationWay.PASSWORD.name();
            httpSession.setAttribute("authTypeName", authTypeName);
            authMetrics.incrementStartedAuthentications(VerificationWay.PASSWORD);
        }

        // Stays true unless the user's input is at fault (captcha, login, password or a
        // LocalizedException); NBI errors, unexpected errors and success leave it true, so the
        // finally block resets the captcha counter.
        boolean isInputValid = true;
        // Times the whole attempt, including captcha and RADIUS checks, for the debug line in
        // finally.
        final StopWatch watch = StopWatch.createStarted();

        try {
            // Settings come from this portal's VP_CONFIG group, so captcha can be on for one
            // portal and off for another.
            PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG,
                    portal.getId());

            boolean captchaEnabled =
                    propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.CAPTCHA_ENABLED);

            // Captcha is checked only when it is enabled and CaptchaUtils reports it needed for
            // this session; validate returns a message key on failure and null on success.
            if (captchaEnabled && CaptchaUtils.isCaptchaNeeded(httpSession)) {

                String errorKey = CaptchaUtils.validate(httpSession, captcha);
                if (errorKey != null) {
                    authLogger.logFail(AuthLogger.Step.AUTHENTICATION,
                            httpSession, AuthLogger.Reason.CAPTCHA);

                    isInputValid = false;

                    return new JSONObject()
                            .put("success", false)
                            .put("needCaptcha", true)
                            .put("captchaError", MessageService.getMessage(errorKey)).toString();
                }
            }

            // A non-empty prefix is joined in front, e.g. prefix "7" and login "1234567890" give
            // "71234567890"; an empty prefix leaves the login as typed.
            login = !Strings.isNullOrEmpty(phonePrefix) ? phonePrefix + login : login;

            // Проверка валидности логина
            if (login.isEmpty() || !ValidationTools.isValidRadiusUsername(login)) {
                authLogger.logFail(AuthLogger.Step.AUTHENTICATION,
                        httpSession, AuthLogger.Reason.LOGIN_INCORRECT);

                isInputValid = false;
                return new JSONObject()
                        .put("success", Boolean.FALSE)
                        .put("error", MessageService.getMessage("auth.commander.incorrect.login"))
                        .toString();
            }

            // Проверка пароля
            if (password.isEmpty()) {
                authLogger.logFail(AuthLogger.Step.AUTHENTICATION,
                        httpSession, AuthLogger.Reason.MISSING_PASSWORD);

                isInputValid = false;
                return new JSONObject()
                        .put("success", Boolean.FALSE)
                        .put("error", MessageService.getMessage("auth.commander.input.password"))
                        .toString();
            }

            // Проверка логина/пароля через Radius
            authenticate(login, password, httpRequest);
            return new JSONObject()
                    .put("success", Boolean.TRUE)
                    .put("redirect", "poll")
                    .toString();

        } catch (NbiExecutionException | NbiResponseException ex) {
            final String errorMessage =  MessageService.getMessage("nbi.error");
            authLogger.logFail(AuthLogger.Step.AUTHENTICATION,
                    httpSession, AuthLogger.Reason.NBI_ERROR);
            return new JSONObject()
                    .put("success", Boolean.FALSE)
                    .put("error", errorMessage)
                    .toString();

        } catch (LocalizedException ex) {
            // The exception's plain message is used as the log reason, while the user sees its
            // localized text.
            isInputValid = false;
            authLogger.logFail(AuthLogger.Step.AUTHENTICATION, httpSession, ex.getMessage());
            return new JSONObject()
                    .put("success", Boolean.FALSE)
                    .put("error", ex.getLocalizedMessage())
                    .toString();
        } catch (Exception ex) { // Непредвиденная ошибка
            logger.error("System error while auth client", ex);
            authLogger.logFail(AuthLogger.Step.AUTHENTICATION, httpSession,
                    AuthLogger.Reason.SYSTEM_ERROR);

            throw new EncodedException(ErrorCode.AUTHENTICATION_ERROR);
        } finally {
            // The finally block runs on every return and throw above, so each attempt either
            // resets or increments the captcha error count.
            if (isInputValid) {
                CaptchaUtils.resetErrors(httpSession);
            } else {
                CaptchaUtils.incrementErrors(httpSession);
            }

            watch.stop();
            logger.debug(() -> "Finish auth attempt in " + watch);
        }
    }

    /**
     * Проводит аутентификацию пользователя.
     *
     * @param login           Логин пользователя.
     * @param password        Пароль пользователя.
     * @param httpRequest     Http-запрос клиента.
     * @throws Exception      ошибка аутентификации
     */
    private void authenticate(final String login,
                              final String password,
                              final HttpServletRequest httpRequest) throws Exception {

        final Portal portal = PortalLoad.getPortal(httpRequest);
        final HttpSession httpSession = httpRequest.getSession();
        final String authTypeName = (String) httpSession.getAttribute("authTypeName");
        final RouterSession session = RouterSession.forHttpSession(httpSession);
        final String clientMac = session.getUserMac();
        final Router router = session.getRouter();
        final String ssid = session.getSsidName();
        final String domain = session.getUserDomain();
        final String hotspotMac = session.getRouterMac();

        // A Log4j Supplier builds the message only when debug logging is enabled; the password is
        // left out of it.
        final Supplier<String> msgSupp = () -> "doAuth: "
            + "login='" + login + "'"
            + ", ssid='" + ssid + "[" + domain + "]"
            + ", authType='" + authTypeName + "'";

        logger.debug(msgSupp);

        HotspotKey hotspotKey = new HotspotKey(clientMac, portal.getName(), new NameDomain(ssid, domain));

        // The authenticator signals failure by throwing, so the metric, SMS confirmation and
        // attribute removal below run only after a successful login.
        authenticator.authenticate(login, password, hotspotKey, router, hotspotMac);

        // При успешной аутентификации учитываем это в метриках
        authMetrics.incrementSuccessAuthentications(VerificationWay.valueOf(authTypeName));
        // При успешной аутентификации подтверждаем SMS-статус логина
        notificationService.confirmSmsStatus(login);

        authLogger.logSuccess(AuthLogger.Step.AUTHENTICATION, httpSession);

        // Удаление аттрибута метода аутентификации
        httpSession.removeAttribute("authTypeName");
    }

    /**
     * Возвращает перенаправление если недостаточно средств.
     *
     * @return                Redirect action path;
     */
    @ExceptionHandler(CreditLimitException.class)
    public ModelAndView handle() {
        return new ModelAndView("redirect:/credit-limit");
    }
}
