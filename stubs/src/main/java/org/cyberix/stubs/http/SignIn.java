package org.cyberix.stubs.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import org.cyberix.stubs.DataFiles;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in HTTP program {@link StandInServer}: the authorization code flow its sign-in
 * services share (ESIA, Alfa ID, Sber ID, the admin's SSO). The authorization step asks for a login
 * and password of a user of the service's data (or takes them as the parameters {@code login} and
 * {@code password}) and sends the browser back to the redirect_uri with a one-time code and the
 * state; {@code deny} sends it back with error=access_denied. The code is exchanged once, by the
 * same client with the same redirect_uri, for an access and a refresh token, which name the user.
 */
final class SignIn {

    static final int TOKEN_SECONDS = 300;

    /** A user signed in to a client, as a code or token stands for it. */
    static final class Grant {
        final JSONObject user;
        final String clientId;
        final String redirectUri;
        final String scope;
        final long expires;

        Grant(JSONObject user, String clientId, String redirectUri, String scope) {
            this.user = user;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.scope = scope == null ? "" : scope;
            this.expires = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        }

        boolean hasScope(String name) {
            return (" " + scope + " ").contains(" " + name + " ");
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JSONArray users;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final byte[] tokenKey = new byte[32];

    SignIn(JSONArray users) {
        this.users = users;
        RANDOM.nextBytes(tokenKey);
    }

    /** The authorization step, for a client the service has already checked. */
    void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || redirectUri.isBlank()) {
            StandInHandler.send(exchange, 400, "text/plain", "redirect_uri is required");
            return;
        }
        if (params.containsKey("deny")) {
            StandInHandler.redirect(exchange, StandInHandler.withParams(redirectUri,
                    Map.of("error", "access_denied", "state", params.getOrDefault("state", ""))));
            return;
        }
        JSONObject user = user(params.get("login"), params.get("password"));
        if (user == null) {
            loginForm(exchange, params);
            return;
        }
        String code = secret();
        codes.put(code, new Grant(user, params.get("client_id"), redirectUri, params.get("scope")));
        StandInHandler.redirect(exchange, StandInHandler.withParams(redirectUri,
                params.get("state") == null ? Map.of("code", code) : Map.of("code", code, "state", params.get("state"))));
    }

    /** The grant of a code, used up; null for an unknown code or another client or redirect_uri. */
    Grant redeem(String code, String clientId, String redirectUri) {
        Grant grant = code == null ? null : codes.remove(code);
        return grant != null && grant.clientId != null && grant.clientId.equals(clientId)
                && grant.redirectUri.equals(redirectUri) ? grant : null;
    }

    /** A new access token for the grant: the signed JWT of the claims, or a random one without. */
    String accessToken(Grant grant, JSONObject claims) {
        String token = claims == null ? secret() : jwt(claims);
        accessTokens.put(token, grant);
        return token;
    }

    String refreshToken(Grant grant) {
        String token = secret();
        refreshTokens.put(token, grant);
        return token;
    }

    /** The grant of an unexpired access token, or null. */
    Grant byAccessToken(String token) {
        Grant grant = token == null ? null : accessTokens.get(token);
        return grant != null && grant.expires > System.currentTimeMillis() / 1000 ? grant : null;
    }

    /** A new grant for the same user and client in place of a refresh token, used up; or null. */
    Grant refresh(String refreshToken, String clientId) {
        Grant grant = refreshToken == null ? null : refreshTokens.remove(refreshToken);
        return grant != null && grant.clientId.equals(clientId)
                ? new Grant(grant.user, grant.clientId, grant.redirectUri, grant.scope) : null;
    }

    /** A JWT (HS256, with this server's own key) of the claims, with iat and exp added. */
    String jwt(JSONObject claims) {
        long now = System.currentTimeMillis() / 1000;
        claims.put("iat", now).put("exp", now + TOKEN_SECONDS);
        String content = base64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8))
                + "." + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(tokenKey, "HmacSHA256"));
            return content + "." + base64(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject user(String login, String password) {
        return login == null ? null : DataFiles.find(users,
                user -> login.equals(user.getString("login")) && user.getString("password").equals(password));
    }

    private static void loginForm(HttpExchange exchange, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params.containsKey("login")) {
            form.append("<p>Wrong login or password.</p>");
        }
        form.append("<form method=\"get\">");
        params.forEach((name, value) -> {
            if (!name.equals("login") && !name.equals("password")) {
                form.append("<input type=\"hidden\" name=\"").append(StandInHandler.escape(name))
                        .append("\" value=\"").append(StandInHandler.escape(value)).append("\">");
            }
        });
        form.append("<p>Login <input name=\"login\"></p><p>Password <input type=\"password\" name=\"password\"></p>")
                .append("<button type=\"submit\">Sign in</button> <button type=\"submit\" name=\"deny\" value=\"1\">Deny</button></form>");
        StandInHandler.html(exchange, 200, "Sign in", form.toString());
    }

    private static String secret() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return base64(bytes);
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
