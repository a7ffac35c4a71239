package org.cyberix.stubs.http;

import java.util.List;

import org.cyberix.stubs.DataFiles;
import org.json.JSONObject;

/**
 * The stand-in HTTP program for the payment, advert and poll tests, started once in the test JVM
 * on a free port with its shipped data, and the hooks only tests may use: a Sberbank order or a
 * Rostelecom payment becomes paid here and nowhere else.
 */
public final class PaymentAdvertStandIn {

    private static StandInServer server;

    private PaymentAdvertStandIn() {
    }

    /** Scheme and authority of the stand-in, e.g. "http://localhost:40123". */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = StandInServer.start(0, data());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return "http://localhost:" + server.port();
    }

    /**
     * The stand-in's data (the file {@code stubs.http.data} names, or the shipped copy), for a test
     * that starts a stand-in of its own with changed data.
     */
    public static JSONObject data() {
        return DataFiles.load(StandInServer.DATA, "stubs/http.json");
    }

    public static void markSberbankOrderPaid(String orderId) {
        server.sberbank.markPaid(orderId);
    }

    public static void setRostelecomPayStatus(String srcPayId, int payStatus) {
        server.rostelecom.setPayStatus(srcPayId, payStatus);
    }

    public static List<JSONObject> sberbankReceived() {
        return server.sberbank.received;
    }

    public static List<JSONObject> hotwifiReceived() {
        return server.hotwifi.received;
    }

    public static List<JSONObject> wififixReceived() {
        return server.wififix.received;
    }

    public static List<JSONObject> volgaReceived() {
        return server.volga.received;
    }
}
