package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONObject;

/**
 * Stand-in for the Wi-Fi customer cabinet, part of the stand-in HTTP program {@link StandInServer},
 * mounted under /wifi-cab. The admin's "openCab" view posts login and password to
 * {@code /wifi-cab} (with SSO on: {@code /wifi-cab/sso} or {@code /wifi-cab/local_auth}). The
 * stand-in records the sign-in and answers a page that, as the cabinet does, asks the admin
 * whether that login is signed in there: {@code isloggedin.htm?login=} next to the page that sent
 * the form (its Referer), with the browser's cookies, which the admin allows for this origin only.
 */
final class WifiCabHandler extends StandInHandler {

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange);
        String login = params.get("login");
        String referer = exchange.getRequestHeaders().getFirst("Referer");
        if (login == null || !(path.isEmpty() || path.equals("/") || path.equals("/sso") || path.equals("/local_auth"))) {
            html(exchange, 400, "Wi-Fi cabinet", "<p>No login was sent.</p>");
            return;
        }
        record(new JSONObject().put("path", path).put("login", login).put("passwordSent", params.containsKey("password"))
                .put("referer", referer));
        String check = referer == null ? null
                : withParams(referer.replaceFirst("[?#].*$", "").replaceFirst("[^/]*$", "isloggedin.htm"), Map.of("login", login));
        html(exchange, 200, "Wi-Fi cabinet", "<p>Login " + escape(login) + ".</p><p id=\"check\">"
                + (check == null ? "No Referer: the admin cannot be asked." : "Asking the admin...") + "</p>"
                + (check == null ? "" : "<script>fetch(\"" + check.replace("\"", "%22").replace("<", "%3C")
                + "\", {credentials: \"include\"}).then(r => r.json()).then(j => document.getElementById(\"check\").textContent ="
                + " \"Signed in at the admin: \" + j.result.authenticated).catch(e => document.getElementById(\"check\").textContent ="
                + " \"Admin check failed: \" + e);</script>"));
    }
}
