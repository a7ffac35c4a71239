package org.cyberix.stubs.http;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

/**
 * Stand-in for the Volga advert platform, part of the stand-in HTTP program {@link StandInServer},
 * mounted under /volga. It takes the POST of the portal's VolgaPlatformInformer: query parameters
 * mac, phone, date_in, location, api_id and signature, the MD5 (hex) of each other parameter in
 * name order as name + value + api key, then the api key once more, with the api key the data
 * gives for api_id. A signed report is recorded and answered 200 with an empty body.
 */
final class VolgaHandler extends StandInHandler {

    private final JSONObject apiKeys;

    VolgaHandler(JSONObject data) {
        apiKeys = data.getJSONObject("apiKeys");
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        // The informer encodes nothing but the space of date_in, so the values are taken as sent
        // (with %20 decoded, and a '+' left as it is).
        Map<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            params.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String signature = params.remove("signature");
        String apiKey = apiKeys.optString(String.valueOf(params.get("api_id")), null);
        if (!"POST".equals(exchange.getRequestMethod()) || apiKey == null || signature == null
                || !signature.equals(sign(params, apiKey))) {
            send(exchange, 403, "text/plain", "unknown api_id or bad signature");
            return;
        }
        record(new JSONObject(params));
        exchange.sendResponseHeaders(200, -1);
    }

    private static String sign(Map<String, String> params, String apiKey) {
        StringBuilder content = new StringBuilder();
        params.forEach((name, value) -> content.append(name).append(value).append(apiKey));
        content.append(apiKey);
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
