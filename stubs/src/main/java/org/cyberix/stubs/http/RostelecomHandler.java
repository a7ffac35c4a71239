package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Rostelecom payment gateway, part of the stand-in HTTP program
 * {@link StandInServer}, mounted under /rtk. {@code /pay} is the user page the portal's
 * "rostelecom" view posts the payment to: a JSON object {srcSystemId, srcPayId, currency,
 * items[{svcTypeId, svcNum, amount}], srcTime, urlReturn} (as the body, in a form field, or as
 * the form fields themselves). It registers the payment and leads back to urlReturn with the
 * srcPayId; it takes no payment. {@code /m2m/getPaymentStatus} answers the portal's
 * RostelecomGatewayClient ({srcSystemId, srcPayId}) with reqStatus and payStatus: a registered
 * payment stays 102 (waiting for acceptance), never paid. Over the HTTPS listener that checks
 * client certificates, the M2M call needs the client's certificate. Only a test may change a
 * payment's status, through {@link #setPayStatus}.
 */
final class RostelecomHandler extends StandInHandler {

    private static final int ACCEPTING = 102;

    private final JSONArray srcSystemIds;
    private final Map<String, JSONObject> payments = new ConcurrentHashMap<>();

    RostelecomHandler(JSONObject data) {
        srcSystemIds = data.getJSONArray("srcSystemIds");
    }

    /** For tests only: the payment's status from now on (2 accepted, 3 abandoned, 4 denied, ...). */
    void setPayStatus(String srcPayId, int payStatus) {
        payments.get(srcPayId).put("payStatus", payStatus);
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        if (path.equals("/pay")) {
            pay(exchange);
        } else if (path.equals("/m2m/getPaymentStatus") && "POST".equals(exchange.getRequestMethod())) {
            if (!clientCertificateAccepted(exchange)) {
                json(exchange, 401, new JSONObject().put("reqStatus", 1).put("reqNote", "Client certificate required"));
                return;
            }
            JSONObject request = jsonBody(exchange);
            JSONObject payment = payments.get(request.optString("srcPayId"));
            if (payment == null || !payment.getString("srcSystemId").equals(request.optString("srcSystemId"))) {
                json(exchange, 200, new JSONObject().put("reqStatus", 1).put("reqNote", "Payment not found"));
            } else {
                json(exchange, 200, new JSONObject().put("reqStatus", 0).put("srcPayId", payment.getString("srcPayId"))
                        .put("payStatus", payment.getInt("payStatus")));
            }
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private void pay(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject payment = null;
        if (type != null && type.startsWith("application/json")) {
            payment = jsonBody(exchange);
        } else {
            Map<String, String> params = params(exchange);
            for (String value : params.values()) {
                if (value.trim().startsWith("{")) {
                    payment = new JSONObject(value);
                }
            }
            if (payment == null && params.containsKey("srcPayId")) {
                payment = new JSONObject(params).put("items", new JSONArray(params.getOrDefault("items", "[]")));
            }
        }
        String problem = payment == null ? "no payment was sent" : problem(payment);
        if (problem != null) {
            html(exchange, 400, "Payment refused", "<p>" + escape(problem) + "</p>");
            return;
        }
        payments.put(payment.getString("srcPayId"), payment.put("payStatus", ACCEPTING));
        record(new JSONObject(payment.toMap()));
        String back = withParams(payment.getString("urlReturn"), Map.of("srcPayId", payment.getString("srcPayId")));
        html(exchange, 200, "Payment", "<p>Payment " + escape(payment.getString("srcPayId"))
                + " registered. This stand-in takes no payment.</p><p><a href=\"" + escape(back) + "\">Back to the shop</a></p>");
    }

    private String problem(JSONObject payment) {
        if (!srcSystemIds.toList().contains(payment.optString("srcSystemId"))) {
            return "unknown srcSystemId";
        }
        if (payment.optString("srcPayId").isEmpty() || payments.containsKey(payment.getString("srcPayId"))) {
            return "srcPayId missing or already used";
        }
        JSONArray items = payment.optJSONArray("items");
        if (!"RUB".equals(payment.optString("currency")) || items == null || items.isEmpty()
                || payment.optString("urlReturn").isEmpty() || payment.optString("srcTime").isEmpty()) {
            return "currency RUB, items, srcTime and urlReturn are required";
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (!item.optString("amount").matches("[1-9][0-9]*") || item.optString("svcTypeId").isEmpty()
                    || item.optString("svcNum").isEmpty()) {
                return "each item needs svcTypeId, svcNum and an amount in kopecks";
            }
        }
        return null;
    }
}
