package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the admin's single sign-on providers, RTK SSO (versions 1.0 and 2.0) and Keycloak,
 * part of the stand-in HTTP program {@link StandInServer}, mounted under /sso. It answers what the
 * admin's SsoLoginController and SSO strategies send: the authorization redirect {@code /auth},
 * the logout redirect {@code /logout} (back to redirect_uri), the token calls
 * {@code /api/getToken/<version>} and {@code /api/token} (authorization_code, and refresh_token
 * for Keycloak; client_id and client_secret of the data) with access_token (a JWT with exp) and
 * refresh_token, and the user info calls: {@code /api/getUserInfo/1.0} gives the user's bindings
 * as "id_app_<client id>": [logins], {@code /api/getUserInfo/2.0} the same inside
 * link_identifiers, and {@code /api/userinfo} (Keycloak) the user's attributes (User-Name,
 * Cyberix-User-Role, Cyberix-Domain, ...).
 */
final class SsoHandler extends StandInHandler {

    private final JSONObject clients;
    private final SignIn signIn;

    SsoHandler(JSONObject data) {
        clients = data.getJSONObject("clients");
        signIn = new SignIn(data.getJSONArray("users"));
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange);
        if (path.equals("/auth")) {
            if (clients.has(String.valueOf(params.get("client_id"))) && "code".equals(params.get("response_type"))) {
                signIn.authorize(exchange, params);
            } else {
                send(exchange, 400, "text/plain", "unknown client_id or response_type");
            }
        } else if (path.equals("/logout")) {
            String redirectUri = params.get("redirect_uri");
            if (redirectUri == null) {
                html(exchange, 200, "Signed out", "");
            } else {
                redirect(exchange, redirectUri);
            }
        } else if (path.equals("/api/token") || path.startsWith("/api/getToken/")) {
            token(exchange, params);
        } else if (path.equals("/api/userinfo") || path.startsWith("/api/getUserInfo/")) {
            SignIn.Grant grant = signIn.byAccessToken(bearer(exchange));
            if (grant == null) {
                json(exchange, 401, new JSONObject().put("error", "invalid_token"));
                return;
            }
            JSONObject user = grant.user;
            JSONObject bindings = new JSONObject().put("id_app_" + grant.clientId, user.optJSONArray("bindings") == null
                    ? new JSONArray() : user.getJSONArray("bindings"));
            JSONObject info = path.equals("/api/userinfo") ? new JSONObject(user.getJSONObject("attributes").toMap())
                    : path.endsWith("/2.0") ? new JSONObject().put("link_identifiers", bindings) : bindings;
            json(exchange, 200, info.put("sub", user.getString("sub")));
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        String clientId = String.valueOf(params.get("client_id"));
        JSONObject client = clients.optJSONObject(clientId);
        SignIn.Grant grant = null;
        if (client != null && client.getString("secret").equals(params.get("client_secret"))) {
            if ("authorization_code".equals(params.get("grant_type"))) {
                grant = signIn.redeem(params.get("code"), clientId, params.get("redirect_uri"));
            } else if ("refresh_token".equals(params.get("grant_type"))) {
                grant = signIn.refresh(params.get("refresh_token"), clientId);
            }
        }
        if (grant == null) {
            json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            return;
        }
        JSONObject claims = new JSONObject().put("sub", grant.user.getString("sub")).put("azp", clientId)
                .put("scope", grant.scope);
        json(exchange, 200, new JSONObject().put("access_token", signIn.accessToken(grant, claims))
                .put("refresh_token", signIn.refreshToken(grant)).put("token_type", "Bearer")
                .put("expires_in", SignIn.TOKEN_SECONDS));
    }
}
