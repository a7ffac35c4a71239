package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

/**
 * Stand-in for the WifiFix advert platform, part of the stand-in HTTP program
 * {@link StandInServer}, mounted under /wififix. The portal's "wififix" view posts a form to the
 * platform URL with the fields its WififixHandler sets (clientMac, clientMacEsc, nasMac, clientIp,
 * clientLogin, linkOrig, linkLoginOnly, linkLogin; the hotspot-style names link-orig and
 * link-login-only are read as well). The stand-in records them and, with no adverts to show,
 * sends the browser on to linkLoginOnly with dst = linkOrig.
 */
final class WififixHandler extends StandInHandler {

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange);
        String loginLink = params.getOrDefault("linkLoginOnly", params.get("link-login-only"));
        String origLink = params.getOrDefault("linkOrig", params.get("link-orig"));
        if (loginLink == null || loginLink.isEmpty()) {
            html(exchange, 400, "WifiFix", "<p>No linkLoginOnly was sent.</p>");
        } else {
            record(new JSONObject(params));
            redirect(exchange, withParams(loginLink, origLink == null || origLink.isEmpty() ? Map.of() : Map.of("dst", origLink)));
        }
    }
}
