package org.cyberix.stubs.http;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import org.cyberix.stubs.DataFiles;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Sberbank payment gateway, part of the stand-in HTTP program
 * {@link StandInServer}, mounted under /payment because the portal's SberbankController replaces
 * the path of the environment's address. It answers the form POSTs {@code /rest/register.do}
 * (userName and password of a merchant of the data; amount in kopecks, orderNumber, returnUrl,
 * failUrl: an orderId and the formUrl of its payment page) and
 * {@code /rest/getOrderStatusExtended.do} (errorCode, orderStatus, actionCode,
 * actionCodeDescription). The payment page takes no payment: every order stays unpaid
 * (orderStatus 0, actionCode -100) and the page only leads back to failUrl. Only a test may mark
 * an order paid, through {@link #markPaid}.
 */
final class SberbankHandler extends StandInHandler {

    private final JSONArray merchants;
    private final Map<String, JSONObject> orders = new ConcurrentHashMap<>();

    SberbankHandler(JSONObject data) {
        merchants = data.getJSONArray("merchants");
    }

    /** For tests only: the order is paid from now on. */
    void markPaid(String orderId) {
        orders.get(orderId).put("orderStatus", 2).put("actionCode", 0).put("actionCodeDescription", "");
    }

    @Override
    void serve(HttpExchange exchange, String path) throws IOException {
        Map<String, String> params = params(exchange);
        if (path.startsWith("/merchants/")) {
            JSONObject order = orders.get(String.valueOf(params.get("mdOrder")));
            if (order == null) {
                html(exchange, 404, "Payment", "<p>Unknown order.</p>");
                return;
            }
            String back = withParams(order.getInt("orderStatus") == 2 ? order.getString("returnUrl") : order.getString("failUrl"),
                    Map.of("orderId", order.getString("orderId")));
            html(exchange, 200, "Payment", "<p>Order " + escape(order.getString("orderNumber")) + ", amount "
                    + order.getLong("amount") / 100.0 + " RUB.</p><p>This stand-in takes no payment.</p><p><a href=\""
                    + escape(back) + "\">Back to the shop</a></p>");
        } else if (!merchant(params.get("userName"), params.get("password"))) {
            json(exchange, 200, error(5, "Access denied"));
        } else if (path.equals("/rest/register.do")) {
            register(exchange, params);
        } else if (path.equals("/rest/getOrderStatusExtended.do")) {
            JSONObject order = orders.get(String.valueOf(params.get("orderId")));
            if (order == null || !order.getString("userName").equals(params.get("userName"))) {
                json(exchange, 200, error(6, "Order not found"));
            } else {
                json(exchange, 200, new JSONObject().put("errorCode", 0).put("errorMessage", "Success")
                        .put("orderNumber", order.getString("orderNumber")).put("orderStatus", order.getInt("orderStatus"))
                        .put("actionCode", order.getInt("actionCode"))
                        .put("actionCodeDescription", order.getString("actionCodeDescription"))
                        .put("amount", order.getLong("amount")).put("currency", "643"));
            }
        } else {
            json(exchange, 404, error(7, "Unknown method"));
        }
    }

    private void register(HttpExchange exchange, Map<String, String> params) throws IOException {
        String orderNumber = params.get("orderNumber");
        long amount;
        try {
            amount = Long.parseLong(String.valueOf(params.get("amount")));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0 || orderNumber == null || params.get("returnUrl") == null) {
            json(exchange, 200, error(4, "amount, orderNumber and returnUrl are required"));
        } else if (orders.values().stream().anyMatch(order -> order.getString("orderNumber").equals(orderNumber))) {
            json(exchange, 200, error(1, "Order with this number was already processed"));
        } else {
            String orderId = UUID.randomUUID().toString();
            JSONObject order = new JSONObject().put("orderId", orderId).put("orderNumber", orderNumber).put("amount", amount)
                    .put("userName", params.get("userName")).put("returnUrl", params.get("returnUrl"))
                    .put("failUrl", params.getOrDefault("failUrl", params.get("returnUrl")))
                    .put("language", params.get("language")).put("pageView", params.get("pageView"))
                    .put("orderStatus", 0).put("actionCode", -100).put("actionCodeDescription", "No payment attempts");
            orders.put(orderId, order);
            record(new JSONObject(order.toMap()));
            json(exchange, 200, new JSONObject().put("errorCode", 0).put("orderId", orderId)
                    .put("formUrl", baseUrl(exchange) + "/payment/merchants/stand-in/payment_ru.html?mdOrder=" + orderId));
        }
    }

    private boolean merchant(String userName, String password) {
        return userName != null && DataFiles.find(merchants, merchant -> userName.equals(merchant.getString("userName"))
                && merchant.getString("password").equals(password)) != null;
    }

    private static JSONObject error(int code, String message) {
        return new JSONObject().put("errorCode", code).put("errorMessage", message);
    }
}
