package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import org.cyberix.stubs.DataFiles;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for SATS (the access system that binds a device's MAC to a sign-in), part of the
 * stand-in HTTP program {@link StandInServer}, mounted under /sats. It answers the two POSTs of the
 * portal's SatsAuthenticator, with the snake_case JSON body it sends (nas_id and nas_secret of
 * the data): {@code /auth} gives the client of a user MAC (access false until bound) and
 * {@code /auth/add} binds the MAC with auth_type_id and auth_key (for FAN ID only a FAN ID the
 * data gives for that phone). The answer is a SatsUser: access, client_id, auth_type_id (by the
 * name the portal's SatsCode gives the wire code) and auth_key.
 */
final class SatsHandler extends StandInHandler {

    private static final Map<String, String> AUTH_TYPES = Map.of("0", "UNDEFINED", "1", "OUTBOUND_SMS",
            "2", "VOUCHER", "5", "ESIA", "14", "INBOUND_SMS", "15", "CALL", "16", "FAN_ID", "17", "MOBILE_ID");

    private final JSONObject nas;
    private final JSONArray fanIds;
    private final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
    private final AtomicInteger clientIds = new AtomicInteger(1000);

    SatsHandler(JSONObject data) {
        nas = data.getJSONObject("nas");
        fanIds = data.getJSONArray("fanIds");
        JSONArray bindings = data.optJSONArray("bindings");
        for (int i = 0; bindings != null && i < bindings.length(); i++) {
            JSONObject binding = bindings.getJSONObject(i);
            client(binding.getString("user_mac")).put("access", true)
                    .put("auth_type_id", binding.getString("auth_type_id")).put("auth_key", binding.getString("auth_key"));
        }
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        JSONObject request = jsonBody(exchange);
        String userMac = request.optString("user_mac", null);
        if (!"POST".equals(exchange.getRequestMethod()) || !(path.equals("/auth") || path.equals("/auth/add"))) {
            send(exchange, 404, "text/plain", "not found");
        } else if (!request.optString("nas_secret").equals(nas.optString(request.optString("nas_id"), null))) {
            json(exchange, 403, new JSONObject().put("error", "unknown NAS or wrong secret"));
        } else if (userMac == null) {
            json(exchange, 400, new JSONObject().put("error", "user_mac is required"));
        } else if (path.equals("/auth")) {
            json(exchange, 200, client(userMac));
        } else {
            String authType = AUTH_TYPES.get(request.optString("auth_type_id"));
            String authKey = request.optString("auth_key", null);
            if (authType == null || authKey == null) {
                json(exchange, 400, new JSONObject().put("error", "unknown auth_type_id or no auth_key"));
            } else if (authType.equals("FAN_ID") && !fanIdOf(authKey, request.optString("fan_id"))) {
                json(exchange, 404, new JSONObject().put("error", "FAN ID not found for this phone"));
            } else {
                record(request.put("nas_secret", "***"));
                json(exchange, 200, client(userMac).put("access", true).put("auth_type_id", authType).put("auth_key", authKey));
            }
        }
    }

    private JSONObject client(String userMac) {
        return clients.computeIfAbsent(userMac.toUpperCase(),
                mac -> new JSONObject().put("access", false).put("client_id", clientIds.incrementAndGet()));
    }

    private boolean fanIdOf(String phone, String fanId) {
        return DataFiles.find(fanIds,
                entry -> entry.getString("fan_id").equals(fanId) && entry.getString("phone").equals(phone)) != null;
    }
}
