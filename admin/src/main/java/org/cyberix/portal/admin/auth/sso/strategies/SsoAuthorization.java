/*
 * Implements the shared OAuth 2.0 authorization-code steps for SSO login. It trades a code for an
 * access/refresh token pair, fetches user info with the access token, and merges both into one
 * JSON object that subclasses turn into a user in authorize. Endpoint URLs come from subclasses
 * through getUrlForAction, given the token or user-info action name; client credentials and the
 * redirect URI are read from the configuration once, in the constructor. Both outbound calls made
 * here record a status counter and a timer sample in SsoMetrics, and their failures are logged and
 * returned as an empty Optional rather than thrown. The RestTemplate must be injected through its
 * setter before any request is made.
 */
package org.cyberix.portal.admin.auth.sso.strategies;

import io.micrometer.core.instrument.Timer;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.auth.sso.AccessToken;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.metrics.sso.SsoMetrics;
import org.cyberix.portal.metrics.Status;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttr;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

public abstract class SsoAuthorization implements SsoAuthorizationCodeFlow {
    private static final Logger logger = LogManager.getLogger(SsoAuthorization.class);
    public static final String ACCESS_TOKEN_KEY = "access_token";
    public static final String REFRESH_TOKEN_KEY = "refresh_token";

    /**
     * Base SSO URL as a string, fixed at construction, while the credential fields below stay
     * reassignable by subclasses.
     */
    protected final String ssoApiUrl;

    protected String redirectUri;
    protected String clientId;
    protected String clientSecret;

    /**
     * Set by setter injection after construction, so it is still null inside the constructor and
     * in anything called from it.
     */
    protected RestTemplate restTemplate;
    protected NbiPool nbiPool;

    protected SsoMetrics ssoMetrics;
    protected SsoAuthorization(SsoConfiguration ssoConfiguration, SsoMetrics ssoMetrics) {
        this.ssoApiUrl = ssoConfiguration.getSsoApiUrl().toString();

        this.redirectUri = ssoConfiguration.getRedirectUri();
        this.clientId = ssoConfiguration.getClientId();
        this.clientSecret = ssoConfiguration.getClientSecret();

        this.ssoMetrics = ssoMetrics;
    }
    public SsoMetrics getSsoMetrics() {
        return ssoMetrics;
    }

    /**
     * Final so that subclasses cannot change how the HTTP client is wired in.
     */
    @Autowired
    public final void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Autowired
    public void setNbiPool(NbiPool nbiPool) {
        this.nbiPool = nbiPool;
    }

    /**
     * authorize is the per-version entry point, and the URL and action hooks decide which
     * endpoints the shared token and user-info calls reach.
     */
    public abstract Optional<UserBean> authorize(String code);
    protected abstract String getUrlForAction(String action);
    protected abstract String getTokenAction();
    protected abstract String getUserInfoAction();
    public abstract String getScope();
    public abstract Optional<Pair<AccessToken, String>> getRefreshedAccessTokenPair(String refreshToken);

    /**
     * Posts the form from preparePostRequest to the token endpoint and reads access_token and
     * refresh_token from the JSON body; getString throws if either key is missing or not a string,
     * which lands in the generic catch and is counted as unknown status.
     */
    @Override
    public Optional<Pair<String, String>> getTokenPairByCode(final String code) {
        HttpEntity<MultiValueMap<String, String>> request = preparePostRequest(code);
        String url = getUrlForAction(getTokenAction());

        // The sample starts before the request, so the finally block times successes and failures
        // alike.
        Timer.Sample getTokenRequestStart = ssoMetrics.getSample();
        try {
            ResponseEntity<String> response = restTemplate.postForEntity(url, request, String.class);
            String data = readResponseAndCheckStatus(response);
            JSONObject jsonObject = new JSONObject(data);
            String accessToken = jsonObject.getString(ACCESS_TOKEN_KEY);
            String refreshToken = jsonObject.getString(REFRESH_TOKEN_KEY);
            // Success is counted only after both tokens parse, so a 2xx response with a malformed
            // body is counted as unknown instead.
            ssoMetrics.incrementTokenRequestStatus(response.getStatusCode());
            return Optional.of(Pair.of(accessToken, refreshToken));
        } catch (HttpStatusCodeException hsce) {
            logger.error(hsce.getMessage());
            ssoMetrics.incrementTokenRequestStatus(hsce.getStatusCode());
        } catch (Exception e) {
            logger.error(e);
            ssoMetrics.incrementTokenRequestStatus(Status.unknown);
        } finally {
            ssoMetrics.tokenRequestProcessed(getTokenRequestStart);
        }

        return Optional.empty();
    }

    /**
     * Sends a GET with the bearer header and returns the whole body parsed as a JSON object; a
     * body that is not a JSON object makes the parse throw and yields empty with unknown status.
     */
    @Override
    public Optional<JSONObject> getUserInfo(final String accessToken) {
        HttpEntity<String> request = this.prepareGetUserInfoRequest(accessToken);
        String url = getUrlForAction(getUserInfoAction());

        Timer.Sample getUserInfoRequestStart = ssoMetrics.getSample();
        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.GET, request, String.class);
            String data = readResponseAndCheckStatus(response);
            JSONObject dataJson = new JSONObject(data);

            ssoMetrics.incrementUserInfoRequestStatus(response.getStatusCode());
            return Optional.of(dataJson);
        } catch (HttpStatusCodeException hsce) {
            logger.error(hsce.getMessage());
            ssoMetrics.incrementUserInfoRequestStatus(hsce.getStatusCode());

        } catch (Exception e) {
            logger.error(e);
            ssoMetrics.incrementUserInfoRequestStatus(Status.unknown);
        } finally {
            ssoMetrics.userInfoRequestProcessed(getUserInfoRequestStart);
        }

        return Optional.empty();
    }

    /**
     * Chains the two calls, code to tokens and then tokens to user info, so any failed step logs
     * and returns empty. A blank refresh token rejects the login even when the access token is
     * fine, and it is checked first.
     */
    protected Optional<JSONObject> getUserInfoByAuthCodeFlow(String code) {
        Optional<Pair<String, String>> tokenPairByCodeOpt = getTokenPairByCode(code);

        if (!tokenPairByCodeOpt.isPresent()) {
            logger.error("Can't get token pair");
            return Optional.empty();
        }

        Pair<String, String> tokenPairByCode = tokenPairByCodeOpt.get();
        String accessToken = tokenPairByCode.getLeft();
        String refreshToken = tokenPairByCode.getRight();

        if (StringUtils.isBlank(refreshToken)) {
            logger.error("Refresh token is empty");
            return Optional.empty();
        }

        if (StringUtils.isBlank(accessToken)) {
            logger.error("Access token is empty");
            return Optional.empty();
        }

        Optional<JSONObject> userInfoOpt = getUserInfo(accessToken);
        if (!userInfoOpt.isPresent()) {
            logger.error("Error retrieving user info");
            return Optional.empty();
        }

        JSONObject userInfo = userInfoOpt.get();
        // Overwrites any keys of the same name that the user-info endpoint returned, so callers
        // get the tokens alongside the profile in one object.
        userInfo.put(ACCESS_TOKEN_KEY, accessToken);
        userInfo.put(REFRESH_TOKEN_KEY, refreshToken);

        return Optional.of(userInfo);
    }

    /**
     * The GET carries no body but still declares a form content type, and the token travels in the
     * Authorization header as "Bearer " followed by the token.
     */
    protected HttpEntity<String> prepareGetUserInfoRequest(final String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setCacheControl("no-cache");
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
        return new HttpEntity<>(headers);
    }

    /**
     * Client id and secret go in the form body, not in a Basic Authorization header, together with
     * the configured redirect URI.
     */
    protected HttpEntity<MultiValueMap<String, String>> preparePostRequest(final String code) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setCacheControl("no-cache");

        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("grant_type", "authorization_code");
        params.add("code", code);
        params.add("redirect_uri", redirectUri);
        params.add("client_id", clientId);
        params.add("client_secret", clientSecret);
        return new HttpEntity<>(params, headers);
    }

    /**
     * Form for the refresh_token grant; it only builds the request, and no method in this class
     * sends it.
     */
    protected HttpEntity<LinkedMultiValueMap<String, String>> prepareRefreshAccessTokenRequest(String refreshToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        headers.setCacheControl("no-cache");

        LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("grant_type", "refresh_token");
        params.add("client_id", clientId);
        params.add("client_secret", clientSecret);
        params.add("refresh_token", refreshToken);

        return new HttpEntity<>(params, headers);
    }

    /**
     * A non-2xx status is only logged and the body is still returned, so the caller's JSON parse
     * decides whether the call fails.
     */
    protected String readResponseAndCheckStatus(ResponseEntity<String> response) {
        if (!response.getStatusCode().is2xxSuccessful()) {
            logger.error("Failed to make request to SSO: " + response.getStatusCode().getReasonPhrase());
        }
        return response.getBody();
    }

    /**
     * Builds an attribute named attrName with the value "1" and lets Authorities map it to granted
     * authorities.
     */
    protected List<GrantedAuthority> supportOldAtts(final String attrName) {
        NbiAttr attr = new NbiAttr();
        attr.setName(attrName);
        attr.setValue("1");
        return Authorities.getAuthorities(attr);
    }
}
