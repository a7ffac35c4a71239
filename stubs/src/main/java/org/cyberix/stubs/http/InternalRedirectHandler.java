package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

/**
 * Stand-in for the outside page a portal can send a signed-in guest to before the tariffs (its
 * "internal redirect" link), part of the stand-in HTTP program {@link StandInServer}, mounted under
 * /internal-redirect. The portal's InternalRedirectProvider first checks it with a HEAD request
 * (answered 200), then sends the browser to it with return_url and phone; the stand-in records
 * them and sends the browser back to return_url.
 */
final class InternalRedirectHandler extends StandInHandler {

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(200, -1);
        } else if (params.get("return_url") == null) {
            html(exchange, 400, "Redirect", "<p>No return_url was sent.</p>");
        } else {
            record(new JSONObject(params));
            redirect(exchange, params.get("return_url"));
        }
    }
}
