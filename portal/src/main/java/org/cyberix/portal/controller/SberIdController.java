/*
 * Runs a two-request Sber ID login. The first endpoint reads the SBER_ID module configuration,
 * builds an authorization URL with a random state and redirects the browser to it. The second
 * endpoint handles the callback: it checks the returned state against the value kept in the HTTP
 * session, exchanges the code for an access token, reads the user profile and turns the granted
 * claims into attributes. It then registers a user under a prefixed login with a fresh random
 * password and authenticates it at once against the router data held in the session. The session
 * state attribute links the two requests, so the redirect must happen first in the same session.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.auth.UserRegistrar;
import org.cyberix.portal.auth.sberid.SberIdAuthError;
import org.cyberix.portal.auth.sberid.client.SberIdClient;
import org.cyberix.portal.auth.sberid.client.SberIdClientFactory;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.values.SberIdEnvironment;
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
 * Sber ID login controller.
 */
@Controller
public class SberIdController {
    private static final Logger logger = LogManager.getFormatterLogger(SberIdController.class);

    /**
     * Sber ID return path.
     */
    public static final String SBER_RETURN_PATH = "/sber-id-return";

    /**
     * Sber ID login prefix.
     */
    public static final String SBER_LOGIN_PREFIX = "sberId_";

    /**
     * Profile scope.
     */
    public static final String PROFILE_SCOPE = "profile";

    /**
     * Phone scope.
     */
    public static final String PHONE_SCOPE = "mobile";

    /**
     * Claim with user's phone number.
     */
    public static final String PHONE_NUMBER_CLAIM = "phone_number";

    /**
     * Claim with user's first name.
     */
    public static final String FIRST_NAME_CLAIM = "given_name";

    /**
     * Claim with user's last name.
     */
    public static final String LAST_NAME_CLAIM = "family_name";

    /**
     * Claim with user's patronymic.
     */
    public static final String MIDDLE_NAME_CLAIM = "middle_name";

    /**
     * Parameter for Sber auth code.
     */
    public static final String CODE_PARAM = "code";

    /**
     * Parameter for Sber error response.
     */
    public static final String ERROR_PARAM = "error";

    /**
     * Parameter for Sber state value.
     */
    private static final String STATE_PARAM = "state";

    /**
     * Session attribute holding the state sent to Sber ID.
     */
    private static final String STATE_SESSION_ATTRIBUTE = "sberIdState";

    /**
     * Collaborators are set once by the constructor and never reassigned, so the controller holds
     * no per-request state of its own; per-login data lives in the HTTP session.
     */
    private final UserRegistrar userRegistrar;
    private final UserAuthenticator userAuthenticator;
    private final PropertiesDao propertiesDao;
    private final AuthLogger authLogger;
    private final AuthMetrics authMetrics;
    private final SberIdClientFactory sberIdClientFactory;

    /**
     * Constructor.
     *
     * @param userRegistrar       UserRegistrar for create Sber ID user
     * @param userAuthenticator   UserAuthenticator for Sber ID user
     * @param database            PortalDatabase instance to load properties
     * @param authLogger          AuthLogger instance to log results
     * @param authenticationMetrics       metrics for counting started and successful authentications
     * @param sberIdClientFactory factory for Sber ID client
     */
    @Autowired
    public SberIdController(final UserRegistrar userRegistrar, final UserAuthenticator userAuthenticator,
                            final PortalDatabase database, final AuthLogger authLogger, AuthMetrics authenticationMetrics,
                            final SberIdClientFactory sberIdClientFactory) {
        this.userRegistrar = userRegistrar;
        this.userAuthenticator = userAuthenticator;
        // Only the DAO is kept. Both endpoints call getProperties on every request instead of
        // caching the values in this controller.
        this.propertiesDao = database.getProperties();
        this.authLogger = authLogger;
        this.sberIdClientFactory = sberIdClientFactory;
        this.authMetrics = authenticationMetrics;
    }

    /**
     * Redirect client to Sber ID authentication page.
     *
     * @param request  HTTP request.
     * @param response HTTP response.
     *
     * @throws IOException        in case of problems communicating
     * @throws CyberixException     if feature is disabled, invalid parameters in
     *                            configuration or internal error
     */
    @RequestMapping("/sber-redirect")
    @WrapRequest
    public void sberIdAuth(final HttpServletRequest request, final HttpServletResponse response)
        throws IOException {

        // get configuration
        Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.SBER_ID);
        // A disabled feature answers NOT_FOUND here, while the callback endpoint answers FORBIDDEN
        // for the same setting.
        boolean enabled = properties.getOrDefault(SberIdProperties.ENABLED);
        if (!enabled) {
            authLogger.logFail(AuthLogger.Step.SBER_ID_REDIRECT, request.getSession(),
                               AuthLogger.Reason.SBER_ID_DISABLED);
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }
        String clientId = properties.get(SberIdProperties.CLIENT_ID);
        String scope = properties.get(SberIdProperties.SCOPES);
        SberIdEnvironment environment = properties.get(SberIdProperties.ENVIRONMENT);
        // All three values are required to build the authorization URL, so a missing one fails
        // before any state is created or stored.
        if (clientId == null || scope == null || environment == null) {
            authLogger.logFail(AuthLogger.Step.SBER_ID_REDIRECT, request.getSession(),
                               AuthLogger.Reason.SBER_ID_INVALID_CONF);
            throw new ConfigurationException("Invalid Sber ID configuration");
        }
        // The callback recomputes this URI the same way for the token exchange, so both requests
        // must resolve to the same portal URL.
        String redirectUri = PortalUrlHelper.getPortalUrl(request, SBER_RETURN_PATH);
        String path = environment.getAuthUri();

        // prepare request and redirect
        String nonceState;
        URI redirectToSberUri;
        try {
            // A random UUID without dashes gives 32 hex characters. The same value is sent as both
            // state and nonce.
            nonceState = UUID.randomUUID().toString().replace("-", "");
            redirectToSberUri = new URIBuilder()
                .setScheme("https")
                .setPath(path)
                .setParameter("response_type", "code")
                .setParameter("client_id", clientId)
                .setParameter("redirect_uri", redirectUri)
                .setParameter("scope", scope)
                .setParameter("state", nonceState)
                .setParameter("nonce", nonceState)
                .build();
        } catch (URISyntaxException uriSyntaxException) {
            authLogger.logFail(AuthLogger.Step.SBER_ID_REDIRECT, request.getSession(),
                               AuthLogger.Reason.SBER_ID_URI_ERROR);
            throw new InternalServerErrorException("Sber ID URI syntax error", uriSyntaxException);
        }
        // The state is stored only after the URI has been built. The callback compares the
        // returned state parameter against this value.
        request.getSession().setAttribute(STATE_SESSION_ATTRIBUTE, nonceState);
        authLogger.logSuccess(AuthLogger.Step.SBER_ID_REDIRECT, request.getSession());
        authMetrics.incrementStartedAuthentications(VerificationWay.SBER_ID);
        response.sendRedirect(redirectToSberUri.toString());
    }

    /**
     * Receive Sber ID auth code, create user and log in.
     *
     * @param request HttpServletRequest.
     *
     * @return ModelAndView with redirect path to next auth step
     *
     * @throws CyberixException if feature is disabled, invalid parameters in configuration
     *                        or error receiving Sber answer
     */
    @RequestMapping(SBER_RETURN_PATH)
    @WrapRequest
    public ModelAndView auth(final HttpServletRequest request) throws CyberixException {
        // check if error response received
        String error = request.getParameter(ERROR_PARAM);
        // The error parameter is checked before the configuration, so an error callback is logged
        // and redirected even when the feature is disabled.
        if (error != null) {
            SberIdAuthError sberIdAuthError = SberIdAuthError.findByErrorString(error);
            logger.error(String.format("Failed to log in Sber ID: %s (%s)", error, sberIdAuthError.name()));
            return handleSberIdError(request);
        }

        // get configuration
        Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.SBER_ID);
        boolean enabled = properties.getOrDefault(SberIdProperties.ENABLED);
        if (!enabled) {
            authLogger.logFail(AuthLogger.Step.SBER_ID_AUTH, request.getSession(),
                               AuthLogger.Reason.SBER_ID_DISABLED);
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }
        // Unlike the redirect endpoint, a missing environment here throws a NullPointerException
        // rather than a ConfigurationException.
        SberIdEnvironment environment = Objects.requireNonNull(properties.get(SberIdProperties.ENVIRONMENT));

        // check that the state matches the one sent with the redirect
        Object expectedState = request.getSession().getAttribute(STATE_SESSION_ATTRIBUTE);
        // The attribute is removed before the comparison, so each state is accepted at most once.
        // A repeated callback finds null and takes the error path.
        request.getSession().removeAttribute(STATE_SESSION_ATTRIBUTE);
        String state = request.getParameter(STATE_PARAM);
        // expectedState is null when no redirect happened in this session. equals also fails when
        // the state parameter is absent.
        if (expectedState == null || !expectedState.equals(state)) {
            logger.error("State parameter in sber-return request does not match");
            return handleSberIdError(request);
        }

        // get auth code from request parameter
        String authCode = request.getParameter(CODE_PARAM);
        if (authCode == null) {
            logger.error("No code parameter found in sber-return request");
            return handleSberIdError(request);
        }
        String redirectUri = PortalUrlHelper.getPortalUrl(request, SBER_RETURN_PATH);
        SberIdClient sberIdClient = sberIdClientFactory.getSberIdClient();

        // retrieve Sber access token
        String accessToken = sberIdClient.getAccessToken(authCode, redirectUri, properties);
        // A null token means the code exchange gave nothing usable. Nothing has been registered
        // yet, so failing here leaves no user behind.
        if (accessToken == null) {
            logger.error("No access token found in sber ID response");
            return handleSberIdError(request);
        }

        // retrieve user profile
        JSONObject userInfo = sberIdClient.getUserInfo(accessToken);
        // An empty JSON object is treated as a failed profile request.
        if (userInfo.length() == 0) {
            logger.error("No access token found in sber ID response");
            return handleSberIdError(request);
        }

        // convert claims to endpoint attributes
        List<MercuryAttribute> attributes = new ArrayList<>();
        String scopes = properties.get(SberIdProperties.SCOPES);
        // Scopes are split on single spaces and matched exactly. For example, "openid profile
        // mobile" yields [openid, profile, mobile]. A missing SCOPES value throws here.
        List<String> scopeList = Arrays.stream(Objects.requireNonNull(scopes).split(" ")).toList();

        if (scopeList.contains(PHONE_SCOPE)) {
            // optString with a null default returns null when the claim is absent, which the check
            // below relies on.
            String phoneNumber = userInfo.optString(PHONE_NUMBER_CLAIM, null);
            if (phoneNumber == null) {
                logger.debug("Scope 'phone' is present, but no phone number found");
            } else {
                attributes.add(new MercuryAttribute("Operator-Phone", ":=", phoneNumber));
            }
        } else {
            logger.debug("No 'phone' scope configured. Skip phone number attribute search");
        }
        if (scopeList.contains(PROFILE_SCOPE)) {
            String firstName = userInfo.optString(FIRST_NAME_CLAIM, null);
            String lastName = userInfo.optString(LAST_NAME_CLAIM, null);
            String middleName = userInfo.optString(MIDDLE_NAME_CLAIM, null);
            if (firstName == null) {
                logger.debug("Scope 'profile' is present, but no first name found");
            } else {
                // First name "Ivan" with middle name "Petrovich" gives "Ivan Petrovich". A null or
                // empty middle name gives just "Ivan".
                String name = firstName + (StringUtils.isEmpty(middleName) ? "" : " " + middleName);
                attributes.add(new MercuryAttribute("Operator-Name", ":=", name));
            }
            if (lastName == null) {
                logger.debug("Scope 'profile' is present, but no last name found");
            } else {
                attributes.add(new MercuryAttribute("Operator-Family", ":=", lastName));
            }
        } else {
            logger.debug("No 'profile' scope configured. Skip profile attributes search");
        }

        // getString throws if the profile has no "sub" claim, so the subject id is never null past
        // this line.
        String subjectId = Objects.requireNonNull(userInfo.getString("sub"));
        // Registration needs at least one attribute. An empty list means neither configured scope
        // yielded a claim.
        if (attributes.isEmpty()) {
            logger.error("Please check requested scopes. No scope claims found for sub: " + subjectId);
            return handleSberIdError(request);
        }
        // login is limited to 64 characters
        String login = StringUtils.left(SBER_LOGIN_PREFIX + subjectId, 64);
        // The password exists only in this method. It is passed both to registration and to the
        // authentication below, and the user never sees it.
        String password = Utils.generatePassword(32);
        userRegistrar.registerUser(login, password, attributes, VerificationWay.SBER_ID, request);

        // user authentication after it's creation
        RouterSession session = RouterSession.forHttpSession(request.getSession());
        String ssid = session.getSsidName();
        String domain = session.getUserDomain();
        String userMac = session.getUserMac();
        String nasMac = session.getRouterMac();
        String portalName = session.getPortalName();
        Router router = session.getRouter();
        // The hotspot key combines the user MAC, the portal name and the SSID/domain pair.
        HotspotKey hotspotKey = new HotspotKey(userMac, portalName, new NameDomain(ssid, domain));

        try {
            // Authentication runs after registration, so a LocalizedException here leaves the
            // registered user in place. The user is sent to the index page with that exception's
            // own message instead of the generic Sber ID hint.
            userAuthenticator.authenticate(login, password, hotspotKey, router, nasMac);
        } catch (LocalizedException e) {
            authLogger.logFail(AuthLogger.Step.SBER_ID_AUTH, request.getSession(), AuthLogger.Reason.USER_PARAMS_INVALID);
            return new ModelAndView("redirect:/index").addObject("hint", e.getLocalizedMessage());
        }
        // The success metric is counted only after authentication succeeds, while the started
        // metric was counted at the redirect.
        authMetrics.incrementSuccessAuthentications(VerificationWay.SBER_ID);
        authLogger.logSuccess(AuthLogger.Step.SBER_ID_AUTH, session);
        // we don't need to send auth result on test environment
        if (SberIdEnvironment.PRODUCTION.equals(environment)) {
            sberIdClient.sendAuthSuccess(accessToken);
        }
        return new ModelAndView("redirect:/poll");
    }

    /**
     * Shared exit for callback failures: it logs SBER_ID_ERROR against the session and redirects
     * to the index page with the localized "sberid.error" message as a hint.
     */
    private ModelAndView handleSberIdError(final HttpServletRequest request) {
        authLogger.logFail(AuthLogger.Step.SBER_ID_AUTH, request.getSession(), AuthLogger.Reason.SBER_ID_ERROR);

        String hint = MessageService.getMessage("sberid.error");
        ModelAndView view = new ModelAndView("redirect:/index");
        view.addObject("hint", hint);
        return view;
    }
}
