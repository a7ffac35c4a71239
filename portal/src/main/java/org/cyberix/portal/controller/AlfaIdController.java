/*
 * Runs a two-step OpenID Connect login against Alfa ID. The redirect handler reads the ALFA_ID
 * module properties, stores a random state in the HTTP session and sends the browser to the
 * provider's authorize endpoint, with a return address built from the current request. The return
 * handler checks and consumes that state, exchanges the code for an access token, and turns the
 * user-info claims allowed by the configured scopes into attributes. It then registers a user with
 * a generated login and random password and authenticates that user through the router session.
 * The two handlers must run in order within one HTTP session, because the state lives only there.
 */
package org.cyberix.portal.controller;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.auth.UserRegistrar;
import org.cyberix.portal.auth.alfaid.AlfaIdAuthError;
import org.cyberix.portal.auth.alfaid.client.AlfaIdClient;
import org.cyberix.portal.auth.alfaid.client.AlfaIdClientFactory;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.values.AlfaIdEnvironment;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.ConfigurationException;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.InternalServerErrorException;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.metrics.AuthMetrics;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.tools.Utils;
import org.cyberix.portal.web.commons.MessageService;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Контроллер для аутентификации через Alfa ID.
 * Реализует протокол OpenID Connect.
 */
@Controller
public class AlfaIdController {
    private static final Logger logger = LogManager.getFormatterLogger(AlfaIdController.class);

    /**
     * Путь-перенаправление для нашего сервера после авторизации в Alfa ID
     */
    private static final String ALFA_RETURN_PATH = "/alfa-return";

    /**
     * Секция пути запроса на авторизацию для Alfa ID
     */
    private static final String ALFA_ID_AUTH_PATH = "/oidc/authorize";

    /**
     * Префикс для генерации логина, зарегистрированного из Alfa ID
     */
    private static final String ALFA_LOGIN_PREFIX = "alfaId_";

    /**
     * Scope для получения данных о пользователе из профиля Alfa ID (ФИО)
     */
    private static final String PROFILE_SCOPE = "profile";

    /**
     * Scope для получения данных о телефонном номере Alfa ID
     */
    private static final String PHONE_SCOPE = "phone";

    /**
     * Название параметра телефонного номера Alfa ID
     */
    private static final String PHONE_NUMBER_CLAIM = "phone_number";

    /**
     * Название claim'а для получения имени
     */
    private static final String FIRST_NAME_CLAIM = "given_name";

    /**
     * Название claim'а для получения фамилии
     */
    private static final String LAST_NAME_CLAIM = "family_name";

    /**
     * Название claim'а для получения отчества
     */
    private static final String MIDDLE_NAME_CLAIM = "middle_name";

    /**
     * Название параметра с кодом после редиректа на наш сервер
     */
    private static final String CODE_PARAM = "code";

    /**
     * Название параметра с ошибкой после редиректа на наш сервер
     */
    private static final String ERROR_PARAM = "error";

    /**
     * Название параметра state после редиректа на наш сервер
     */
    private static final String STATE_PARAM = "state";

    /**
     * Название атрибута сессии, хранящего значение state запроса на авторизацию
     */
    private static final String STATE_SESSION_ATTRIBUTE = "alfaIdState";

    private final UserRegistrar userRegistrar;
    private final UserAuthenticator userAuthenticator;
    /**
     * Only the properties DAO is kept from the database; both handlers call getProperties per
     * request rather than holding Values in a field.
     */
    private final PropertiesDao propertiesDao;
    private final AuthLogger authLogger;
    private final AuthMetrics authMetrics;
    private final AlfaIdClientFactory alfaIdClientFactory;

    /**
     * Конструктор {@link AlfaIdController}.
     *  @param registrar        Интерфейс регистрации пользователя в VPortal
     * @param authenticator    Интерфейс аутентификация пользователя
     * @param database         Подключение к базе
     * @param authLogger       Логгер этапов авторизации
     * @param authMetrics      Обработчик метрик аутентификации
     * @param alfaIdClientFactory Фабрика клиентов для обращения к Alfa ID
     */
    @Autowired
    public AlfaIdController(final UserRegistrar registrar,
                            final UserAuthenticator authenticator,
                            final PortalDatabase database,
                            final AuthLogger authLogger,
                            final AuthMetrics authMetrics,
                            final AlfaIdClientFactory alfaIdClientFactory) {
        this.userRegistrar = registrar;
        this.userAuthenticator = authenticator;
        this.propertiesDao = database.getProperties();
        this.authLogger = authLogger;
        this.alfaIdClientFactory = alfaIdClientFactory;
        this.authMetrics = authMetrics;
    }

    /**
     * Действие для аутентификации пользователя с помощью Alfa ID.
     * Данный метод редиректит пользователя на домены Alfa ID.
     *
     * @param request   Http-запрос клиента
     * @param response  Http-ответ сервера
     * @throws IOException ошибка обработки запроса
     * @see AuthenticationController#auth(String, HttpServletRequest)
     * */
    @RequestMapping("/alfa-redirect")
    @WrapRequest
    public void alfaIdAuth(HttpServletRequest request,
                           HttpServletResponse response) throws IOException {

        // Settings are read at the start of each redirect, so the enabled flag and client data in
        // force at that moment decide the URL.
        final Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ALFA_ID);

        // getOrDefault falls back to the property's default when ENABLED is unset, so the flag is
        // never null here; a disabled module is answered as not found.
        final boolean enabled = properties.getOrDefault(AlfaIdProperties.ENABLED);

        if (!enabled) {
            authLogger.logFail(AuthLogger.Step.ALFA_ID_REDIRECT,
                    request.getSession(), AuthLogger.Reason.ALFA_ID_DISABLED);
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }

        final String clientId = properties.get(AlfaIdProperties.CLIENT_ID);
        final String scope = properties.get(AlfaIdProperties.SCOPES);
        final AlfaIdEnvironment alfaIdEnvironment =
                properties.get(AlfaIdProperties.ENVIRONMENT);

        // All three values go into the authorize URL, so a missing one is logged as an invalid
        // configuration and reported as a ConfigurationException before any session state is
        // written.
        if (clientId == null || scope == null || alfaIdEnvironment == null) {
            authLogger.logFail(AuthLogger.Step.ALFA_ID_REDIRECT,
                    request.getSession(), AuthLogger.Reason.ALFA_ID_INVALID_CONF);
            throw new ConfigurationException("Invalid Alfa ID configuration");
        }

        // The same helper and path are used again in auth for the token exchange; OpenID Connect
        // requires the redirect_uri there to match the one sent here, so both must stay built the
        // same way.
        final String redirectUri = PortalUrlHelper.getPortalUrl(request, ALFA_RETURN_PATH);

        // Генерация URL редиректа
        try {
            // A fresh UUID is made for each redirect, and storing it replaces any earlier value in
            // this session, so only the most recent redirect can complete.
            final String state = UUID.randomUUID().toString();
            request.getSession().setAttribute(STATE_SESSION_ATTRIBUTE, state);

            final URI redirectToAlfaUri = new URIBuilder()
                    .setScheme("https")
                    .setHost(alfaIdEnvironment.getRedirectHost())
                    .setPath(ALFA_ID_AUTH_PATH)
                    .setParameter("response_type", "code")
                    .setParameter("client_id", clientId)
                    .setParameter("redirect_uri", redirectUri)
                    .setParameter("scope", scope)
                    .setParameter("state", state)
                    .build();

            // The success log and the started-authentication metric are recorded before
            // sendRedirect, so they are counted even if sending the redirect then fails with an
            // IOException.
            authLogger.logSuccess(AuthLogger.Step.ALFA_ID_REDIRECT, request.getSession());
            authMetrics.incrementStartedAuthentications(VerificationWay.ALFA_ID);
            response.sendRedirect(redirectToAlfaUri.toString());

        } catch (final URISyntaxException uriSyntaxException) {
            authLogger.logFail(AuthLogger.Step.ALFA_ID_REDIRECT,
                    request.getSession(), AuthLogger.Reason.ALFA_ID_URI_ERROR);
            throw new InternalServerErrorException("Alfa ID URI syntax error", uriSyntaxException);
        }
    }

    /**
     * Действие, происходящее после аутентификации с Alfa ID.
     * При успешной аутентификации перенаправляет на страницу ожидания доступа,
     * при неудачной аутентификации перенаправляет на главную страницу.
     *
     * @param request   Http-запрос клиента
     * @return          Перенаправление на /poll при успешной авторизации или на главную страницу
     *                  при неудачной.
     * @see AuthenticationController#auth(String, HttpServletRequest)
     */
    @RequestMapping("/alfa-return")
    @WrapRequest
    public ModelAndView auth(final HttpServletRequest request) throws CyberixException {

        // The provider sets error instead of code when the user cancels or the request is
        // rejected; this check comes first, so no state or token handling is done for such a
        // return.
        final String error = request.getParameter(ERROR_PARAM);
        // Ошибка авторизации в alfa ID
        if (error != null) {
            // The error string is mapped to an AlfaIdAuthError only for the log line; every error
            // takes the same handleAlfaIdError path.
            final AlfaIdAuthError authError = AlfaIdAuthError.findByErrorString(error);
            logger.error("Failed to log in Alfa ID: %s (%s)".formatted(error, authError.name()));
            return handleAlfaIdError(request);
        }

        // Проверка state, выданного при перенаправлении на Alfa ID
        final HttpSession httpSession = request.getSession();
        final Object expectedState = httpSession.getAttribute(STATE_SESSION_ATTRIBUTE);
        // The state is removed before it is compared, so it is single-use: a repeated or replayed
        // callback fails even if it carries the correct value.
        httpSession.removeAttribute(STATE_SESSION_ATTRIBUTE);
        final String state = request.getParameter(STATE_PARAM);
        // Rejects the return when no state was issued in this session (attribute missing or not a
        // String), when the provider sent none, or when the two differ.
        if (!(expectedState instanceof String) || state == null || !expectedState.equals(state)) {
            logger.error("State parameter in alfa-return request does not match the issued one");
            return handleAlfaIdError(request);
        }

        final Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ALFA_ID);
        // The flag is read again because it may have changed between redirect and return; here a
        // disabled module gives FORBIDDEN, not NOT_FOUND as in alfaIdAuth.
        final boolean enabled = properties.getOrDefault(AlfaIdProperties.ENABLED);

        if (!enabled) {
            authLogger.logFail(AuthLogger.Step.ALFA_ID_AUTH,
                    request.getSession(), AuthLogger.Reason.ALFA_ID_DISABLED);
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }

        // The environment must be set at this point; a missing value ends the request with a
        // NullPointerException from requireNonNull.
        final AlfaIdEnvironment alfaIdEnvironment =
                Objects.requireNonNull(properties.get(AlfaIdProperties.ENVIRONMENT));

        // Код, полученные в params -> запрашиваем access_token
        final String authCode = request.getParameter(CODE_PARAM);
        if (authCode == null) {
            logger.error("No code parameter found in alfa-return request");
            return handleAlfaIdError(request);
        }

        // Перенаправление после этапа авторизации
        final String redirectUri = PortalUrlHelper.getPortalUrl(request, ALFA_RETURN_PATH);
        final AlfaIdClient alfaIdClient = alfaIdClientFactory.getAlfaIdClient();
        // The token exchange receives the whole module property set along with the code and return
        // URI; a null result is treated as a failed login.
        String accessToken = alfaIdClient.getAccessToken(authCode, redirectUri, properties);

        if (accessToken == null) {
            logger.error("No access token found in alfa ID response");
            return handleAlfaIdError(request);
        }

        final JSONObject userInfo = alfaIdClient.getUserInfo(accessToken);

        // An empty claims object ends the flow the same way as a missing token, before any
        // attributes or user are created.
        if (userInfo.length() == 0) {
            logger.error("No access token found in alfa ID response");
            return handleAlfaIdError(request);
        }

        final List<MercuryAttribute> attributes = new ArrayList<>();
        // The same SCOPES value that was sent in the authorize request decides which claims are
        // read below.
        final String scopes = Objects.requireNonNull(properties.get(AlfaIdProperties.SCOPES));

        // Аттрибуты из userInfo
        final List<String> scopeList = Arrays.stream(scopes.split(" ")).toList();

        // Телефонный номер
        if (scopeList.contains(PHONE_SCOPE)) {
            // optString with a null default yields null when the claim is absent, which selects
            // the debug branch instead of adding an attribute.
            String phone = userInfo.optString(PHONE_NUMBER_CLAIM, null);
            if (phone == null) {
                logger.debug("Scope '" + PHONE_SCOPE + "' is present, but no phone number found");
            } else {

                // Alfa ID может отдать телефонный номер с префиксом +
                if (phone.startsWith("+")) {
                    phone = phone.substring(1);
                }

                attributes.add(new MercuryAttribute("Operator-Phone", ":=", phone));
            }
        } else {
            logger.debug("No '" + PHONE_SCOPE + "' scope configured. Skip phone number attribute search");
        }

        // ФИО
        if (scopeList.contains(PROFILE_SCOPE)) {
            String firstName = userInfo.optString(FIRST_NAME_CLAIM, null);
            String lastName = userInfo.optString(LAST_NAME_CLAIM, null);
            String middleName = userInfo.optString(MIDDLE_NAME_CLAIM, null);

            if (firstName == null) {
                logger.debug("Scope '" + PROFILE_SCOPE + "' is present, but no first name found");
            } else {
                // The middle name is appended with a space only when non-empty, e.g. "Ivan" and
                // "Petrovich" give "Ivan Petrovich", while a missing middle name leaves "Ivan";
                // the last name goes into its own attribute.
                String name = firstName + (StringUtils.isEmpty(middleName) ? "" : (" " + middleName));

                attributes.add(new MercuryAttribute("Operator-Name", ":=", name));
            }

            if (lastName == null) {
                logger.debug("Scope '" + PROFILE_SCOPE + "' is present, but no last name found");
            } else {
                attributes.add(new MercuryAttribute("Operator-Family", ":=", lastName));
            }
        } else {
            logger.debug("No '" + PROFILE_SCOPE + "' scope configured. Skip profile attributes search");
        }

        // getString throws a JSONException when the sub claim is absent, so a response without a
        // subject ends the request with an exception rather than a redirect.
        final String subjectId = Objects.requireNonNull(userInfo.getString("sub"));
        // Missing profile and phone claims only produce a warning; the user is still registered
        // with an empty attribute list.
        if (attributes.isEmpty()) {
            logger.warn("Alfa ID user attributes is empty. No scope claims found for sub: " + subjectId);
        }

        // The prefix has 7 characters, so with the 64-character cap only the first 57 characters
        // of the subject are kept; e.g. a 60-character sub gives 67 characters, cut to 64.
        String login = ALFA_LOGIN_PREFIX + subjectId;
        if (login.length() > 64) {
            login = login.substring(0, 64);
        }

        // A new 32-character password is generated on every return and handed to both registerUser
        // and authenticate, so the two calls must stay paired with the same value.
        final String password = Utils.generatePassword(32);
        userRegistrar.registerUser(login, password, attributes, VerificationWay.ALFA_ID, request);

        // Аутентификация в radius
        final RouterSession session = RouterSession.forHttpSession(request.getSession());
        final String ssid = session.getSsidName();
        final String domain = session.getUserDomain();
        final String userMac = session.getUserMac();
        final String nasMac = session.getRouterMac();
        final String portalName = session.getPortalName();
        final Router router = session.getRouter();

        // The key combines the user MAC, portal name and SSID with its domain, mirroring how the
        // password flow builds it.
        final HotspotKey hotspotKey = new HotspotKey(userMac, portalName, new NameDomain(ssid, domain));
        try {
            userAuthenticator.authenticate(login, password, hotspotKey, router, nasMac);
        } catch (LocalizedException e) {
            authLogger.logFail(AuthLogger.Step.ALFA_ID_AUTH,
                    request.getSession(), AuthLogger.Reason.USER_PARAMS_INVALID);
            return new ModelAndView("redirect:/index")
                    .addObject("hint", e.getLocalizedMessage());
        }

        // The success metric and log are recorded only after authenticate returns without an
        // exception.
        authMetrics.incrementSuccessAuthentications(VerificationWay.ALFA_ID);
        authLogger.logSuccess(AuthLogger.Step.ALFA_ID_AUTH, session);
        return new ModelAndView("redirect:/poll");
    }

    /**
     * Логирует ошибку при авторизации, показывает ее пользователю и редиректит на начальную страницу.
     *
     * @param request запрос пользователя
     * @return экземпляр ответа с указанием редиректа
     */
    private ModelAndView handleAlfaIdError(HttpServletRequest request) {
        authLogger.logFail(AuthLogger.Step.ALFA_ID_AUTH,
                request.getSession(), AuthLogger.Reason.ALFA_ID_ERROR);
        final String hint = MessageService.getMessage("alfaid.error");
        final ModelAndView view = new ModelAndView("redirect:/index");
        view.addObject("hint", hint);
        return view;
    }
}
