package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the HotWifi advert platform, part of the stand-in HTTP program
 * {@link StandInServer}, mounted under /hotwifi and at /_info. The health check of the portal's
 * HotwifiHandler (GET /_info at the platform's host) answers {"status": "OK"}. The platform page
 * the browser is sent to records its parameters (i = a client id of the data, d, m, me, b,
 * username, ip, router, dm, redirect_url) and, with no adverts to show, sends the browser back to
 * redirect_url with dst = d.
 */
final class HotwifiHandler extends StandInHandler {

    private final JSONArray clientIds;

    HotwifiHandler(JSONObject data) {
        clientIds = data.getJSONArray("clientIds");
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange);
        if (exchange.getHttpContext().getPath().equals("/_info")) {
            json(exchange, 200, new JSONObject().put("status", "OK"));
        } else if (!clientIds.toList().contains(params.get("i")) || params.get("redirect_url") == null) {
            html(exchange, 400, "HotWifi", "<p>Unknown client id (i) or no redirect_url.</p>");
        } else {
            record(new JSONObject(params));
            String dst = params.get("d");
            redirect(exchange, withParams(params.get("redirect_url"), dst == null || dst.isEmpty() ? Map.of() : Map.of("dst", dst)));
        }
    }
}
