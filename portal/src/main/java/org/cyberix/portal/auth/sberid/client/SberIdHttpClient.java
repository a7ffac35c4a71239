/*
 * Talks to Sber ID through a RestTemplate whose base URI and connection setup come from its
 * creator, so request paths are given relative to that base. getAccessToken trades an
 * authorization code for an access token with a form-encoded POST. getUserInfo reads the user
 * profile using that token as a bearer credential, and sendAuthSuccess reports completion with the
 * same token. Each request carries a fresh request id header. Failures in the token and user-info
 * calls are logged and turned into null or an empty JSON object, while sendAuthSuccess lets
 * request errors reach the caller.
 */
package org.cyberix.portal.auth.sberid.client;

import java.util.Objects;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class SberIdHttpClient implements SberIdClient {
    private static final Logger logger = LogManager.getFormatterLogger(SberIdHttpClient.class);

    /**
     * These paths are resolved against the template's base URI; they are not full URLs.
     */
    private static final String OIDC_USERINFO_PATH = "ru/prod/sberbankid/v2.1/userinfo";
    private static final String OIDC_TOKEN_PATH = "ru/prod/tokens/v2/oidc";
    public static final String OIDC_SUCCESS_PATH = "api/v2/auth/completed";

    private final RestTemplate restTemplate;

    public SberIdHttpClient(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Nullable
    @Override
    public String getAccessToken(String authCode, String redirectUri, Values properties) {
        String clientId = properties.get(SberIdProperties.CLIENT_ID);
        String clientSecret = properties.get(SberIdProperties.CLIENT_SECRET);
        // Checked before the try, so a missing client id or secret throws NullPointerException to
        // the caller instead of returning null.
        Objects.requireNonNull(clientId);
        Objects.requireNonNull(clientSecret);

        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
        parameters.add("grant_type", "authorization_code");
        parameters.add("client_id", clientId);
        parameters.add("client_secret", clientSecret);
        parameters.add("code", authCode);
        parameters.add("redirect_uri", redirectUri);

        // A new random UUID per call, stripped of dashes to 32 hex characters, sent as the request
        // id.
        String rquid = UUID.randomUUID().toString().replace("-", "");
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/x-www-form-urlencoded");
        headers.add("Accept", "application/json");
        headers.add("rquid", rquid);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(parameters, headers);

        try {
            // The body is read as a raw string and parsed below instead of being bound to a type.
            ResponseEntity<String> tokenResponseEntity = restTemplate.postForEntity(OIDC_TOKEN_PATH, request, String.class);
            String responseBody = tokenResponseEntity.getBody();

            JSONObject jsonBody = new JSONObject(responseBody);
            // A reply without access_token, such as an error object, throws JSONException here and
            // yields null.
            return jsonBody.getString("access_token");
        } catch (RestClientException rce) {
            logger.error("Exception occured while token request", rce);
        } catch (JSONException jsne) {
            logger.error("Invalid response body", jsne);
        }

        // Reached only after a logged failure, so callers must handle null.
        return null;
    }

    @Override
    public JSONObject getUserInfo(String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", "Bearer " + accessToken);

        String rquid = UUID.randomUUID().toString().replace("-", "");
        // This call sends its request id under x-introspect-rquid instead of the rquid header used
        // by the other two calls.
        headers.add("x-introspect-rquid", rquid);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(headers);
        ResponseEntity<String> responseEntity;
        try {
            responseEntity = restTemplate.exchange(OIDC_USERINFO_PATH, HttpMethod.GET, request, String.class);
        } catch (RestClientException e) {
            logger.error("Sber internal error");
            // Every failure path in this method returns an empty JSONObject, never null or an
            // exception.
            return new JSONObject();
        }

        String userInfoJwt = responseEntity.getBody();
        if (userInfoJwt == null) {
            logger.error("Empty response body found for user info request");
            return new JSONObject();
        }

        try {
            // The body is parsed as plain JSON text.
            return new JSONObject(userInfoJwt);
        } catch (JSONException jsne) {
            logger.error("Invalid user info format", jsne);
            return new JSONObject();
        }
    }

    @Override
    public void sendAuthSuccess(String accessToken) {
        HttpHeaders httpHeaders = new HttpHeaders();
        String rquid = UUID.randomUUID().toString().replace("-", "");
        httpHeaders.add("rquid", rquid);
        httpHeaders.add("Authorization", "Bearer " + accessToken);
        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(httpHeaders);
        // Not wrapped in a try, so a RestClientException, including one for a 4xx or 5xx status
        // under the default error handler, reaches the caller.
        ResponseEntity<String> responseEntity = restTemplate.exchange(OIDC_SUCCESS_PATH, HttpMethod.GET, request, String.class);
        // 204 is the expected reply; any other status that gets this far, such as 200, is only
        // logged with its body at warn level.
        if (responseEntity.getStatusCode() != HttpStatus.NO_CONTENT) {
            logger.warn(responseEntity.getBody());
        }
    }

    @Override
    public void destroy() {
        // Destroying the factory closes the HttpClient and its pooled connections, so this client
        // must not be used afterwards.
        if (restTemplate != null) {
            ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
            if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
                HttpComponentsClientHttpRequestFactory httpRequestFactory =
                        (HttpComponentsClientHttpRequestFactory) requestFactory;
                try {
                    httpRequestFactory.destroy();
                    logger.debug("Old Sber ID connection manager was successfully destroyed");
                } catch (Exception e) {
                    // The failure is logged and swallowed, so the factory's reconfigure carries
                    // on.
                    logger.error("Could not destroy old Sber ID connection manager");
                }
            }
        }
    }
}
