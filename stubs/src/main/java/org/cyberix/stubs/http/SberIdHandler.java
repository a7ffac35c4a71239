package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

/**
 * Stand-in for Sber ID (the bank's OpenID Connect sign-in), part of the stand-in HTTP program
 * {@link StandInServer}, mounted under /sberid. It answers the authorization redirect of the
 * portal's SberIdController ({@code /authorize}) and the calls of SberIdHttpClient relative to its
 * API base: the token call {@code ru/prod/tokens/v2/oidc} (client_id and client_secret of the
 * data, an rquid header), the user info {@code ru/prod/sberbankid/v2.1/userinfo} (JSON with sub
 * and, by the granted scopes, phone_number (mobile) and given_name, family_name, middle_name
 * (profile)) and the sign-in report {@code api/v2/auth/completed} (204, recorded). Over the HTTPS
 * listener that checks client certificates, these calls need the client's certificate.
 */
final class SberIdHandler extends StandInHandler {

    private final JSONObject clients;
    private final SignIn signIn;

    SberIdHandler(JSONObject data) {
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
            return;
        }
        String rquid = exchange.getRequestHeaders().getFirst(path.endsWith("/userinfo") ? "x-introspect-rquid" : "rquid");
        if (!clientCertificateAccepted(exchange) || rquid == null || !rquid.matches("[0-9a-fA-F]{32}")) {
            json(exchange, 400, new JSONObject().put("error", "client certificate and a 32-digit hex rquid are required"));
        } else if (path.equals("/ru/prod/tokens/v2/oidc")) {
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
        } else {
            SignIn.Grant grant = signIn.byAccessToken(bearer(exchange));
            if (grant == null) {
                json(exchange, 401, new JSONObject().put("error", "invalid_token"));
            } else if (path.equals("/ru/prod/sberbankid/v2.1/userinfo")) {
                JSONObject user = grant.user;
                JSONObject info = new JSONObject().put("sub", user.getString("sub")).put("aud", grant.clientId);
                if (grant.hasScope("mobile")) {
                    info.put("phone_number", user.getString("phone_number"));
                }
                if (grant.hasScope("profile")) {
                    info.put("given_name", user.getString("given_name")).put("family_name", user.getString("family_name"))
                            .put("middle_name", user.optString("middle_name"));
                }
                json(exchange, 200, info);
            } else if (path.equals("/api/v2/auth/completed")) {
                record(new JSONObject().put("completed", grant.user.getString("sub")).put("client_id", grant.clientId));
                exchange.sendResponseHeaders(204, -1);
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        }
    }
}
