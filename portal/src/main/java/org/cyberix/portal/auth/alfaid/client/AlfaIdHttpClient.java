/*
 * Talks to the identity service over its OpenID Connect endpoints through a preconfigured
 * RestTemplate whose base URI and client certificate come from AlfaIdClientFactory. getAccessToken
 * trades an authorization code for an access token with a form POST, and getUserInfo uses that
 * token to fetch user claims as a JWT and returns its decoded payload. Most failures turn into
 * null or an empty JSONObject rather than exceptions. destroy closes the underlying HTTP
 * connection pool.
 */
package org.cyberix.portal.auth.alfaid.client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class AlfaIdHttpClient implements AlfaIdClient {
    private static final Logger logger = LogManager.getFormatterLogger(AlfaIdHttpClient.class);

    /**
     * Relative paths; the RestTemplate's base URI supplies scheme and host.
     */
    private static final String OIDC_USERINFO_PATH = "/oidc/userinfo";
    private static final String OIDC_TOKEN_PATH = "/oidc/token";
    private static final String APPLICATION_JWT_HEADER = "application/jwt";

    private final RestTemplate restTemplate;

    public AlfaIdHttpClient(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Nullable
    @Override
    public String getAccessToken(String authCode, String redirectUri, Values properties) {
        final String clientId = properties.get(AlfaIdProperties.CLIENT_ID);
        final String clientSecret = properties.get(AlfaIdProperties.CLIENT_SECRET);

        // Без идентификатора и секрета клиента запрос токена невозможен
        Objects.requireNonNull(clientId);
        // Throws NullPointerException to the caller instead of returning null, because this check
        // sits outside the try block.
        Objects.requireNonNull(clientSecret);

        // Standard authorization_code grant fields, sent form-encoded as the Content-Type header
        // states.
        MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
        parameters.add("grant_type", "authorization_code");
        parameters.add("client_id", clientId);
        parameters.add("client_secret", clientSecret);
        parameters.add("code", authCode);
        parameters.add("redirect_uri", redirectUri);

        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/x-www-form-urlencoded");
        headers.add("Accept", "application/json");

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(parameters, headers);
        try {
            ResponseEntity<String> tokenResponseEntity = restTemplate.postForEntity(OIDC_TOKEN_PATH,
                    request, String.class);
            String responseBody = tokenResponseEntity.getBody();
            JSONObject jsonBody = new JSONObject(responseBody);

            // getString throws JSONException when access_token is missing or not a string, which
            // the catch below turns into null.
            return jsonBody.getString("access_token");
        } catch (RestClientException rce) {
            // RestClientException covers transport errors and, with the default error handler,
            // non-2xx replies; both end in a null token, as does a malformed body.
            logger.error("Exception occured while token request", rce);
        } catch (JSONException jsne) {
            logger.error("Invalid response body", jsne);
        }

        return null;
    }

    @Override
    public JSONObject getUserInfo(String accessToken) {
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.AUTHORIZATION, "Bearer " + accessToken);
        // Asking for application/jwt makes the body a compact token of the form
        // header.payload.signature rather than plain JSON.
        headers.add(HttpHeaders.ACCEPT, APPLICATION_JWT_HEADER);

        HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(headers);
        // Unlike getAccessToken, a RestClientException here is not caught and reaches the caller.
        ResponseEntity<String> responseEntity = restTemplate.exchange(OIDC_USERINFO_PATH,
                HttpMethod.GET, request, String.class);

        String userInfoJwt = responseEntity.getBody();
        if (userInfoJwt == null) {
            logger.error("Empty response body found for user info request");
            return new JSONObject();
        }

        // Хедер JWT не содержит данных, а вот тело в Base64URL - требуемый набор полей
        String[] tokenChunks = userInfoJwt.split("\\.", -1);
        // Compact tokens use URL-safe Base64; e.g. a body "aaa.bbb.ccc" splits into three chunks
        // and chunk 1, "bbb", is decoded as UTF-8 JSON text.
        Base64.Decoder decoder = Base64.getUrlDecoder();

        String payload = new String(decoder.decode(tokenChunks[1]), StandardCharsets.UTF_8);

        try {
            return new JSONObject(payload);
        } catch (JSONException jsne) {
            logger.error("Invalid user info format", jsne);
        }

        // An empty object is returned both for a null body and for a payload that is not JSON, so
        // callers cannot tell a failure from a response without claims.
        return new JSONObject();
    }

    @Override
    public void destroy() {
        if (restTemplate != null) {
            ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
            // Only an Apache-backed request factory holds a pool to close; any other factory is
            // left as is.
            if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
                HttpComponentsClientHttpRequestFactory httpRequestFactory =
                        (HttpComponentsClientHttpRequestFactory) requestFactory;
                try {
                    httpRequestFactory.destroy(); // Закрывает пул и вместе с ним соединения
                    logger.debug("Old Alfa ID connection manager was successfully destroyed");
                } catch (Exception e) {
                    // Errors are only logged, so a failed close does not stop the reconfigure that
                    // called it.
                    logger.error("Could not destroy old Alfa ID connection manager");
                }
            }
        }
    }
}
