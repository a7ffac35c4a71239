package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

/**
 * Stand-in for Alfa ID (the bank's OpenID Connect sign-in), part of the stand-in HTTP program
 * {@link StandInServer}, mounted under /oidc because the portal's AlfaIdController sends the
 * browser to {@code https://<redirect host>/oidc/authorize}. It answers that redirect, the token
 * call {@code /oidc/token} of AlfaIdHttpClient (client_id and client_secret of the data) and
 * {@code /oidc/userinfo}, which is a JWT with sub and, by the granted scopes, phone_number
 * (phone) and given_name, family_name, middle_name (profile). Over the HTTPS listener that checks
 * client certificates, the token and user info calls need the client's certificate.
 */
final class AlfaIdHandler extends StandInHandler {

    private final JSONObject clients;
    private final SignIn signIn;

    AlfaIdHandler(JSONObject data) {
        clients = data.getJSONObject("clients");
        signIn = new SignIn(data.getJSONArray("users"));
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange);
        if (path.equals("/authorize")) {
            if (clients.has(String.valueOf(params.get("client_id"))) && "code".equals(params.get("response_type"))) {
                signIn.authorize(exchange, params);
            } else {
                send(exchange, 400, "text/plain", "unknown client_id or response_type");
            }
        } else if (!clientCertificateAccepted(exchange)) {
            json(exchange, 401, new JSONObject().put("error", "client certificate required"));
        } else if (path.equals("/token")) {
            JSONObject client = clients.optJSONObject(String.valueOf(params.get("client_id")));
            SignIn.Grant grant = client != null && client.getString("secret").equals(params.get("client_secret"))
                    && "authorization_code".equals(params.get("grant_type"))
                    ? signIn.redeem(params.get("code"), params.get("client_id"), params.get("redirect_uri")) : null;
            if (grant == null) {
                json(exchange, 400, new JSONObject().put("error", "invalid_grant"));
            } else {
                json(exchange, 200, new JSONObject().put("access_token", signIn.accessToken(grant, null))
                        .put("token_type", "Bearer").put("expires_in", SignIn.TOKEN_SECONDS));
            }
        } else if (path.equals("/userinfo")) {
            SignIn.Grant grant = signIn.byAccessToken(bearer(exchange));
            if (grant == null) {
                json(exchange, 401, new JSONObject().put("error", "invalid_token"));
                return;
            }
            JSONObject claims = new JSONObject().put("sub", grant.user.getString("sub")).put("aud", grant.clientId);
            if (grant.hasScope("phone")) {
                claims.put("phone_number", grant.user.opt("phone_number"));
            }
            if (grant.hasScope("profile")) {
                claims.put("given_name", grant.user.opt("given_name")).put("family_name", grant.user.opt("family_name"))
                        .put("middle_name", grant.user.opt("middle_name"));
            }
            send(exchange, 200, "application/jwt", signIn.jwt(claims));
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }
}
