/*
 * Runs a two-step sign-in through ESIA and turns its result into a portal user session. `redirect`
 * signs scope, timestamp, client id and a random state, stores that state in the HTTP session, and
 * sends the browser to ESIA's authorization-code endpoint with this portal's callback URL. `auth`
 * is that callback: it checks the returned state against the session, trades the code for an
 * access token with a freshly signed POST, and reads the subject id from the token. It then
 * fetches the person's data and contacts with a Bearer header, and registers and authenticates a
 * trusted person against the router session. `redirect` must therefore run first in the same HTTP
 * session, and each failure path logs through `authLogger` and either redirects to the index with
 * a hint or throws an encoded error.
 */
package org.cyberix.portal.controller;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.util.EsiaRequestSigner;
import org.cyberix.portal.app.util.PortalUrlHelper;
import org.cyberix.portal.auth.UserAuthenticator;
import org.cyberix.portal.auth.UserRegistrar;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.values.EsiaEnvironment;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for authentication process
 * through ESIA (Unified identification and authentication system).
 */
@Controller
public class EsiaController {

    /**
     * `getFormatterLogger` makes messages use `String.format` placeholders, which the contacts
     * debug call with `%d` and `%s` relies on.
     */
    private static final Logger logger = LogManager.getFormatterLogger(EsiaController.class);

    /**
     * Formats the timestamp that is both sent to ESIA and signed; it uses the server's default
     * zone, so `Z` renders its offset, such as `+0300`.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss Z");
    /**
     * Each of these paths is appended to the environment's root URL.
     */
    private static final String AUTH_CODE_PATH = "/aas/oauth2/ac";
    private static final String TOKEN_PATH = "/aas/oauth2/te";
    /**
     * `API_PATH` is followed by the numeric subject id, plus `/ctts...` when contacts are fetched.
     */
    private static final String API_PATH = "/rs/prns/";
    /**
     * The login is built from the ESIA subject id, so id `1000` gives `esia_1000` and the same
     * person always maps to the same login.
     */
    private static final String LOGIN_PREFIX = "esia_";
    private static final String AUTH_PATH = "/esia-auth";
    /**
     * Session key that carries the state from `redirect` to `auth`.
     */
    private static final String STATE_ATTRIBUTE = "esia_state";
    /**
     * Used to strip everything but digits from a phone, so `+7 (900) 123-45-67` becomes
     * `79001234567`.
     */
    private static final Pattern NOT_DIGIT = Pattern.compile("\\D");

    private final EsiaRequestSigner signer;
    private final UserRegistrar userRegistrar;
    private final UserAuthenticator userAuthenticator;
    private final PropertiesDao propertiesDao;
    private final AuthLogger authLogger;
    private final AuthMetrics authMetrics;

    /**
     * One client serves every outgoing ESIA call and is closed only in `close`.
     */
    private final CloseableHttpClient httpClient;

    public EsiaController(
            final EsiaRequestSigner signer,
            final UserRegistrar userRegistrar,
            final UserAuthenticator userAuthenticator,
            final PortalDatabase database,
            final AuthLogger authLogger,
            final AuthMetrics authenticationMetrics
    ) {
        this.signer = signer;
        this.userRegistrar = userRegistrar;
        this.userAuthenticator = userAuthenticator;
        this.propertiesDao = database.getProperties();
        this.authLogger = authLogger;
        this.httpClient = HttpClientBuilder.create().build();
        this.authMetrics = authenticationMetrics;
    }

    /**
     * Runs when the container destroys the bean and releases the shared client's connections.
     */
    @PreDestroy
    public void close() throws IOException {
        httpClient.close();
    }

    /**
     * Generates GET request with signed data to ESIA and redirects user to it.
     */
    @RequestMapping("/esia-redirect")
    @WrapRequest
    public void redirect(HttpServletRequest request, HttpServletResponse response) throws IOException {
        var properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ESIA);
        boolean enabled = properties.getOrDefault(EsiaProperties.ENABLED);
        // When ESIA is disabled, the redirect endpoint answers as not found.
        if (!enabled) {
            authLogger.logFail(AuthLogger.Step.ESIA_REDIRECT, request.getSession(), AuthLogger.Reason.ESIA_NOT_ENABLED);
            throw new EncodedException(ErrorCode.NOT_FOUND);
        }

        String clientId = properties.get(EsiaProperties.CLIENT_ID);
        String scope = properties.get(EsiaProperties.SCOPES);
        EsiaEnvironment environment = properties.get(EsiaProperties.ENVIRONMENT);
        // Client id, scopes and environment are all required; if any is missing, a configuration
        // error is logged and thrown.
        if (clientId == null || scope == null || environment == null) {
            authLogger.logFail(AuthLogger.Step.ESIA_REDIRECT, request.getSession(), AuthLogger.Reason.ESIA_INVALID_CONF);
            throw new ConfigurationException("Invalid ESIA configuration");
        }

        String timestamp = TIMESTAMP_FORMAT.format(Instant.now().atZone(ZoneId.systemDefault()));
        String state = UUID.randomUUID().toString();
        // Signed data is plain concatenation in the order scope, timestamp, client id, state.
        // `getAccessToken` builds it the same way, and the same four values go out as separate
        // parameters.
        String dataToBeSigned = scope + timestamp + clientId + state;
        try {
            String secret = signer.makeSignature(dataToBeSigned);
            // The state is stored only after signing succeeds, so a signature failure leaves no
            // pending state in the session.
            request.getSession().setAttribute(STATE_ATTRIBUTE, state);
            // `redirect_uri` points back to `AUTH_PATH` on this portal, which is where ESIA
            // returns the code.
            String redirectUrl = PortalUrlHelper.getPortalUrl(request, AUTH_PATH);
            URI uri = new URIBuilder(environment.getRootUrl() + AUTH_CODE_PATH)
                    .addParameter("client_id", clientId)
                    .addParameter("scope", scope)
                    .addParameter("state", state)
                    .addParameter("timestamp", timestamp)
                    .addParameter("redirect_uri", redirectUrl)
                    .addParameter("response_type", "code")
                    .addParameter("client_secret", secret)
                    .build();
            // Success is logged and the started-authentication metric is counted before the
            // browser is redirected.
            authLogger.logSuccess(AuthLogger.Step.ESIA_REDIRECT, request.getSession());
            authMetrics.incrementStartedAuthentications(VerificationWay.ESIA);
            response.sendRedirect(uri.toString());
        }
        catch (EsiaRequestSigner.SignatureException e) {
            logger.error("ESIA signature error", e);
            authLogger.logFail(AuthLogger.Step.ESIA_REDIRECT, request.getSession(), AuthLogger.Reason.ESIA_INVALID_SIGN);
            throw new EncodedException(ErrorCode.ESIA_SIGNATURE_ERROR);
        }
        catch (URISyntaxException e) {
            authLogger.logFail(AuthLogger.Step.ESIA_REDIRECT, request.getSession(), AuthLogger.Reason.ESIA_URI_ERROR);
            throw new InternalServerErrorException("ESIA URI syntax error", e);
        }
    }

    /**
     * Uses code returned by ESIA to get access token, get user data with it,
     * register user and authenticate.
     */
    @RequestMapping(AUTH_PATH)
    @WrapRequest
    public ModelAndView auth(HttpServletRequest request)
            throws CyberixException, IOException {
        // ESIA can return an `error` parameter instead of a code. It is handled before the enabled
        // check, so the user gets a hint redirect even when ESIA is disabled.
        String error = request.getParameter("error");
        if (error != null) {
            String hint;
            if ("access_denied".equals(error)) {
                hint = MessageService.getMessage("esia.access.denied");
                authLogger.logFail(AuthLogger.Step.ESIA_AUTH, request.getSession(), AuthLogger.Reason.ACCESS_DENIED);
            } else {
                hint = MessageService.getMessage("esia.error");
                authLogger.logFail(AuthLogger.Step.ESIA_AUTH, request.getSession(), AuthLogger.Reason.ESIA_ERROR);
                // Only unexpected errors are written to the application log together with ESIA's
                // `error_description`; a user refusal is not.
                logger.error(String.format("Failed to log in ESIA: %s (%s)", error, request.getParameter("error_description")));
            }
            ModelAndView view = new ModelAndView("redirect:/index");
            view.addObject("hint", hint);
            return view;
        }
        var properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.ESIA);
        boolean enabled = properties.getOrDefault(EsiaProperties.ENABLED);
        // Unlike `redirect`, a disabled callback answers `FORBIDDEN`.
        if (!enabled) {
            authLogger.logFail(AuthLogger.Step.ESIA_AUTH, request.getSession(), AuthLogger.Reason.AUTH_METHOD_FORBIDDEN);
            throw new EncodedException(ErrorCode.FORBIDDEN);
        }
        // A missing environment throws `NullPointerException` here. `getAccessToken` re-reads and
        // checks client id, scopes and environment.
        EsiaEnvironment environment = Objects.requireNonNull(properties.get(EsiaProperties.ENVIRONMENT));

        HttpSession httpSession = request.getSession();
        Object expectedState = httpSession.getAttribute(STATE_ATTRIBUTE);
        // The state is removed before it is compared, so each stored state can be used for at most
        // one callback. A session that never went through `redirect` has no state and fails.
        httpSession.removeAttribute(STATE_ATTRIBUTE);
        String returnedState = request.getParameter("state");
        if (expectedState == null || !expectedState.equals(returnedState)) {
            authLogger.logFail(AuthLogger.Step.ESIA_AUTH, httpSession, AuthLogger.Reason.ESIA_ERROR);
            logger.error("Failed to log in ESIA: state parameter does not match the session");
            ModelAndView view = new ModelAndView("redirect:/index");
            view.addObject("hint", MessageService.getMessage("esia.error"));
            return view;
        }

        String authCode = request.getParameter("code");
        String accessToken = getAccessToken(authCode, properties, request);

        // The access token is a JWT; its payload holds the user's ESIA id
        var acPayload = new JSONObject(decodeStringFromBase64(StringUtils.split(accessToken, ".")[1]));
        // `getLong` throws `JSONException` when the token payload has no `urn:esia:sbj_id`.
        long oid = acPayload.getLong("urn:esia:sbj_id");

        JSONObject userInfo = getEsiaUserInfo(oid, accessToken, environment, request.getSession());
        // The lambda defers masking until debug logging is enabled, and `filterSensitiveData`
        // hides letters and digits in the logged data.
        logger.debug(() -> "ESIA sign-in attempt by user " + filterSensitiveData(userInfo));

        // `getBoolean` throws if `trusted` is absent. An untrusted person is sent back with a hint
        // and is never registered.
        boolean trusted = userInfo.getBoolean("trusted");
        if (!trusted) {
            ModelAndView view = new ModelAndView("redirect:/index");
            view.addObject("hint", MessageService.getMessage("esia.not.trusted"));
            authLogger.logFail(AuthLogger.Step.ESIA_AUTH, request.getSession(), AuthLogger.Reason.ESIA_NOT_TRUSTED);
            return view;
        }

        String firstName = userInfo.getString("firstName");
        String lastName = userInfo.getString("lastName");
        String middleName = userInfo.optString("middleName");

        // `optString` returns `""` for a missing middle name. So `Anna` + `Maria` gives `Anna
        // Maria`, while `Anna` alone stays `Anna`; the last name goes into its own attribute.
        String name = firstName + (StringUtils.isEmpty(middleName) ? "" : " " + middleName);

        List<MercuryAttribute> attributes = new ArrayList<>();
        attributes.add(new MercuryAttribute("Operator-Name", ":=", name));
        attributes.add(new MercuryAttribute("Operator-Family", ":=", lastName));

        // The phone is optional: any failure in fetching it yields null, and the attribute is then
        // skipped.
        String phoneNumber = getMobilePhoneNumber(oid, accessToken, environment, request.getSession());
        if (phoneNumber != null) {
            attributes.add(new MercuryAttribute("Operator-Phone", ":=", phoneNumber));
        }

        String login = LOGIN_PREFIX + oid;
        // A new 32-character password is generated on every sign-in, and the same value is passed
        // to both `registerUser` and `authenticate`.
        String password = Utils.generatePassword(32);

        userRegistrar.registerUser(login, password, attributes, VerificationWay.ESIA, request);

        // Device and hotspot details come from the router session bound to this HTTP session, not
        // from ESIA.
        RouterSession session = RouterSession.forHttpSession(request.getSession());
        String ssid = session.getSsidName();
        String domain = session.getUserDomain();
        String userMac = session.getUserMac();
        String nasMac = session.getRouterMac();
        String portalName = session.getPortalName();
        Router router = session.getRouter();

        HotspotKey hotspotKey = new HotspotKey(userMac, portalName, new NameDomain(ssid, domain));

        try {
            userAuthenticator.authenticate(login, password, hotspotKey, router, nasMac);
        } catch (LocalizedException e) {
            authLogger.logFail(AuthLogger.Step.ESIA_AUTH, request.getSession(), AuthLogger.Reason.USER_PARAMS_INVALID);
            return new ModelAndView("redirect:/index").addObject("hint", e.getLocalizedMessage());
        }

        // Success is counted and logged only after authentication returns normally.
        authMetrics.incrementSuccessAuthentications(VerificationWay.ESIA);
        authLogger.logSuccess(AuthLogger.Step.ESIA_AUTH, session);

        return new ModelAndView("redirect:/poll");
    }

    /**
     * Exchanges the authorization code for an access token. It re-reads the configuration, signs a
     * fresh timestamp and a new state, posts them as a UTF-8 form to `TOKEN_PATH`, and returns the
     * `access_token` field of the JSON reply. Non-2xx replies throw through `checkResponseCode`,
     * and a missing field throws `JSONException`.
     */
    private String getAccessToken(String authCode, Values properties, HttpServletRequest userRequest) throws IOException {
        String clientId = properties.get(EsiaProperties.CLIENT_ID);
        String scope = properties.get(EsiaProperties.SCOPES);
        EsiaEnvironment environment = properties.get(EsiaProperties.ENVIRONMENT);
        if (clientId == null || scope == null || environment == null) {
            authLogger.logFail(AuthLogger.Step.ESIA_AUTH, userRequest.getSession(), AuthLogger.Reason.ESIA_INVALID_CONF);
            throw new ConfigurationException();
        }

        String timestamp = TIMESTAMP_FORMAT.format(Instant.now().atZone(ZoneId.systemDefault()));
        // This state is a new UUID, unrelated to the one checked against the session in `auth`.
        String state = UUID.randomUUID().toString();
        String dataToBeSigned = scope + timestamp + clientId + state;
        String secret;
        try {
            secret = signer.makeSignature(dataToBeSigned);
        }
        catch (EsiaRequestSigner.SignatureException e) {
            authLogger.logFail(AuthLogger.Step.ESIA_REDIRECT, userRequest.getSession(), AuthLogger.Reason.ESIA_INVALID_SIGN);
            throw new EncodedException(ErrorCode.ESIA_SIGNATURE_ERROR);
        }
        String redirectUrl = PortalUrlHelper.getPortalUrl(userRequest, AUTH_PATH);
        // A `HashMap` is used, so the order of the form fields is unspecified.
        Map<String, String> params = new HashMap<>();
        params.put("client_id", clientId);
        params.put("code", authCode);
        params.put("grant_type", "authorization_code");
        params.put("state", state);
        params.put("scope", scope);
        params.put("timestamp", timestamp);
        params.put("client_secret", secret);
        params.put("token_type", "Bearer");
        params.put("redirect_uri", redirectUrl);

        HttpPost tokenEsiaReq = new HttpPost(environment.getRootUrl() + TOKEN_PATH);
        List<BasicNameValuePair> nvPairs = params.entrySet().stream()
                .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
        tokenEsiaReq.setEntity(new UrlEncodedFormEntity(nvPairs, StandardCharsets.UTF_8));
        HttpResponse tokenEsiaResp = httpClient.execute(tokenEsiaReq);
        HttpEntity entity = checkResponseCode(tokenEsiaResp, userRequest.getSession());

        String esiaRespBody = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        return new JSONObject(esiaRespBody).getString("access_token");
    }

    /**
     * Fetches the person record at `API_PATH` plus the subject id with the Bearer token. Non-2xx
     * replies throw `EncodedException`, and a body that is not a JSON object throws
     * `JSONException`.
     */
    private JSONObject getEsiaUserInfo(long oid, String accessToken, EsiaEnvironment environment, HttpSession session) throws IOException {
        HttpGet dataEsiaReq = new HttpGet(environment.getRootUrl() + API_PATH + oid);
        dataEsiaReq.setHeader("Authorization", "Bearer " + accessToken);
        HttpResponse dataEsiaResp = httpClient.execute(dataEsiaReq);
        HttpEntity entity = checkResponseCode(dataEsiaResp, session);
        String dataRespBody = EntityUtils.toString(entity, StandardCharsets.UTF_8);
        return new JSONObject(dataRespBody);
    }

    @Nullable
    private String getMobilePhoneNumber(long oid, String accessToken, EsiaEnvironment environment, HttpSession session) {
        // `embed=(elements)` asks for the contact entries inline, which `extractMobilePhoneNumber`
        // reads from `elements`.
        HttpGet request = new HttpGet(environment.getRootUrl() + API_PATH + oid + "/ctts?embed=(elements)");
        request.setHeader("Authorization", "Bearer " + accessToken);
        try {
            CloseableHttpResponse response = httpClient.execute(request);
            HttpEntity entity = checkResponseCode(response, session);
            // Called without a charset, so `EntityUtils` decodes with the entity's declared
            // charset or the library default.
            var jsonResponse = new JSONObject(EntityUtils.toString(entity));
            logger.debug("ESIA contacts of user %d: %s", oid, filterSensitiveData(jsonResponse));
            return extractMobilePhoneNumber(jsonResponse);
        } catch (Exception e) {
            logger.warn("Failed to query mobile number: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns digits of the first verified mobile phone among ESIA contacts, or null if there is none.
     */
    @Nullable
    static String extractMobilePhoneNumber(JSONObject esiaContactsResponse) {
        // `getJSONArray` throws if `elements` is missing; `getMobilePhoneNumber` catches this and
        // returns null.
        JSONArray elements = esiaContactsResponse.getJSONArray("elements");
        for (int i = 0; i < elements.length(); i++) {
            var element = elements.getJSONObject(i);
            // `optString` lets a contact without `vrfStu` simply not match, while `getString`
            // throws when `type` is missing. The scan stops at the first `MBT` contact that is
            // `VERIFIED`.
            if (element.getString("type").equals("MBT") && element.optString("vrfStu").equals("VERIFIED")) {
                String value = element.getString("value");
                return NOT_DIGIT.matcher(value).replaceAll("");
            }
        }
        return null;
    }

    /**
     * Masks letters and digits in all string values so that data can be logged.
     */
    static Object filterSensitiveData(Object input) {
        // Walks objects and arrays recursively, building new containers so the input is left
        // unmodified.
        if (input instanceof JSONObject inputJson) {
            var result = new JSONObject();
            for (var key : inputJson.keySet()) {
                result.put(key, filterSensitiveData(inputJson.get(key)));
            }
            return result;
        }
        if (input instanceof JSONArray inputJson) {
            var result = new JSONArray();
            for (var obj : inputJson) {
                result.put(filterSensitiveData(obj));
            }
            return result;
        }
        // Latin and Cyrillic letters and ASCII digits are replaced, keeping length and
        // punctuation, so `Anna 42-7` becomes `Xxxx ##-#`.
        if (input instanceof String inputString) {
            return inputString
                    .replaceAll("[a-zа-яё]", "x")
                    .replaceAll("[A-ZА-ЯЁ]", "X")
                    .replaceAll("[0-9]", "#");
        }
        // Numbers, booleans and JSON nulls are returned unchanged.
        return input;
    }

    /**
     * Returns the entity of a 2xx reply. Any other status, such as 302 or 404 (status/100 is not
     * 2), first consumes the body so the connection can be reused, then logs and throws
     * `EncodedException`.
     */
    private HttpEntity checkResponseCode(HttpResponse response, HttpSession session) throws IOException {
        var statusLine = response.getStatusLine();
        var entity = response.getEntity();
        if (statusLine.getStatusCode() / 100 != 2) {
            EntityUtils.consume(entity);
            logger.error("Failed to make request to ESIA: " + statusLine.getReasonPhrase());
            authLogger.logFail(AuthLogger.Step.ESIA_REDIRECT, session, AuthLogger.Reason.ESIA_REQUEST_FAILED);
            throw new EncodedException(ErrorCode.ESIA_REQUEST_FAILED);
        }
        return entity;
    }

    /**
     * Uses the URL-safe alphabet that JWT segments use, and the decoder also accepts the segment's
     * missing `=` padding.
     */
    private static String decodeStringFromBase64(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

}
