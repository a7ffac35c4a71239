package org.cyberix.stubs.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;
import org.json.JSONObject;

/**
 * Part of the stand-in HTTP program {@link StandInServer}, which plays the outside web services
 * the portal and the admin call over HTTP. Base of its handlers: one per service, each mounted
 * under its own path prefix. It reads the parameters, writes the answers and keeps what the
 * service was sent, for the log and for tests.
 */
abstract class StandInHandler implements HttpHandler {

    /** What this service was sent, in order (tests read it). */
    final List<JSONObject> received = new CopyOnWriteArrayList<>();

    /** Set by the server when the HTTPS listener asks clients for a certificate it trusts. */
    boolean clientCertificatesChecked;

    /**
     * Answers one request; {@code path} is the request path after the handler's prefix, e.g.
     * "/aas/oauth2/te".
     */
    abstract void serve(HttpExchange exchange, String path) throws IOException;

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        StandInServer.log(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            serve(exchange, path.startsWith("/") || path.isEmpty() ? path : "/" + path);
        } catch (RuntimeException e) {
            StandInServer.log("failed: " + e);
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** Keeps an entry of what the service was sent, with the time, and logs it. */
    void record(JSONObject entry) {
        entry.put("received", Instant.now().toString());
        received.add(entry);
        StandInServer.log(getClass().getSimpleName() + " recorded " + entry);
    }

    /** Query parameters merged with the parameters of a form body, URL-decoded. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = decode(exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(decode(body(exchange)));
        }
        return params;
    }

    static Map<String, String> decode(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JSONObject jsonBody(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        return body.isBlank() ? new JSONObject() : new JSONObject(body);
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString());
    }

    static void html(HttpExchange exchange, int status, String title, String bodyHtml) throws IOException {
        send(exchange, status, "text/html", "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1>" + bodyHtml + "</body></html>");
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
    }

    /** The URL with the parameters added to its query; null values are left out. */
    static String withParams(String url, Map<String, String> params) {
        StringBuilder result = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() != null) {
                result.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
                separator = '&';
            }
        }
        return result.toString();
    }

    /** Scheme and authority this request reached the server at, e.g. "http://localhost:8099". */
    static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        return (exchange instanceof HttpsExchange ? "https://" : "http://") + host;
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
    }

    /**
     * False when the request came over the HTTPS listener that checks client certificates and
     * brought none (the services that sign their clients in by certificate refuse it). Over plain
     * HTTP there is no certificate to check.
     */
    boolean clientCertificateAccepted(HttpExchange exchange) {
        if (!(exchange instanceof HttpsExchange) || !clientCertificatesChecked) {
            return true;
        }
        try {
            return ((HttpsExchange) exchange).getSSLSession().getPeerCertificates().length > 0;
        } catch (SSLPeerUnverifiedException e) {
            return false;
        }
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
