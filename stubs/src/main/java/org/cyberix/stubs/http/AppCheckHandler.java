package org.cyberix.stubs.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

/**
 * Stand-in for the SPAR and Smart loyalty services (one instance each), part of the stand-in HTTP
 * program {@link StandInServer}, mounted under /spar and /smart. It answers the one call of the
 * portal's SparClientImpl and SmartClientImpl: POST {@code /check/} with {"phone": ...} (Basic
 * auth when the data gives a username), {"result": true} when the phone has the app per the data,
 * else {"result": false, "error": {code, message}}.
 */
final class AppCheckHandler extends StandInHandler {

    private final JSONObject data;

    AppCheckHandler(JSONObject data) {
        this.data = data;
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        String username = data.optString("username", null);
        String expected = username == null ? null : "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + data.getString("password")).getBytes(StandardCharsets.UTF_8));
        if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/check/")) {
            send(exchange, 404, "text/plain", "not found");
        } else if (expected != null && !expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            json(exchange, 401, new JSONObject().put("result", false)
                    .put("error", new JSONObject().put("code", 401).put("message", "Unauthorized")));
        } else {
            String phone = jsonBody(exchange).optString("phone");
            boolean hasApp = data.getJSONArray("phones").toList().contains(phone);
            JSONObject answer = new JSONObject().put("result", hasApp);
            if (!hasApp) {
                answer.put("error", new JSONObject().put("code", 404).put("message", "No account for " + phone));
            }
            json(exchange, 200, answer);
        }
    }
}
