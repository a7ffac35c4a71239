package org.cyberix.stubs.http;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import org.cyberix.stubs.DataFiles;
import org.json.JSONObject;

/**
 * The stand-in HTTP program (module stubs): it plays, on localhost, the outside web services the
 * portal and the admin call with their own HTTP code (ESIA, Alfa ID, Sber ID, SATS, SPAR, Smart,
 * the Sberbank and Rostelecom payment gateways, the HotWifi, WifiFix and Volga advert platforms,
 * the admin's RTK and Keycloak SSO, the Wi-Fi customer cabinet and the portal's internal redirect
 * page), one handler per service under its own path prefix. Users, clients, phones and keys come
 * from the JSON file named by the system property {@code stubs.http.data} (default: the classpath
 * copy {@code stubs/http.json}); everything else (codes, tokens, orders, payments, bindings, what
 * was sent) is kept in memory. The payment gateways never take a payment.
 *
 * <p>Plain HTTP listens on the port given as the first argument or by {@code stubs.http.port}
 * (default 8099). With {@code stubs.http.https.keystore} (and {@code .password}) set, the same
 * services are also served over HTTPS on {@code stubs.http.https.port} (default 8443); with
 * {@code stubs.http.https.truststore} (and {@code .password}) set as well, that listener asks
 * clients for a certificate it trusts, and the calls the portal makes with its certificate
 * containers (Alfa ID, Sber ID, Rostelecom M2M) are refused without one.
 */
public final class StandInServer {

    static final String DATA = "stubs.http.data";

    final EsiaHandler esia;
    final AlfaIdHandler alfaId;
    final SberIdHandler sberId;
    final SatsHandler sats;
    final AppCheckHandler spar;
    final AppCheckHandler smart;
    final SberbankHandler sberbank;
    final RostelecomHandler rostelecom;
    final HotwifiHandler hotwifi;
    final WififixHandler wififix = new WififixHandler();
    final VolgaHandler volga;
    final SsoHandler sso;
    final WifiCabHandler wifiCab = new WifiCabHandler();
    final InternalRedirectHandler internalRedirect = new InternalRedirectHandler();

    private final List<HttpServer> servers = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private StandInServer(JSONObject data) throws Exception {
        esia = new EsiaHandler(data.getJSONObject("esia"));
        alfaId = new AlfaIdHandler(data.getJSONObject("alfaId"));
        sberId = new SberIdHandler(data.getJSONObject("sberId"));
        sats = new SatsHandler(data.getJSONObject("sats"));
        spar = new AppCheckHandler(data.getJSONObject("spar"));
        smart = new AppCheckHandler(data.getJSONObject("smart"));
        sberbank = new SberbankHandler(data.getJSONObject("sberbank"));
        rostelecom = new RostelecomHandler(data.getJSONObject("rostelecom"));
        hotwifi = new HotwifiHandler(data.getJSONObject("hotwifi"));
        volga = new VolgaHandler(data.getJSONObject("volga"));
        sso = new SsoHandler(data.getJSONObject("sso"));
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubs.http.port", 8099);
        StandInServer server = start(port, DataFiles.load(DATA, "stubs/http.json"));
        log("listening on http://localhost:" + server.port()
                + (server.httpsPort() > 0 ? " and https://localhost:" + server.httpsPort() : ""));
    }

    /**
     * Starts the services of the data on the HTTP port (0: any free one), and on HTTPS when the
     * system properties name a key store.
     */
    public static StandInServer start(int port, JSONObject data) throws Exception {
        StandInServer server = new StandInServer(data);
        server.listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        String keyStore = System.getProperty("stubs.http.https.keystore");
        if (keyStore != null) {
            char[] password = System.getProperty("stubs.http.https.password", "").toCharArray();
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore(keyStore, password), password);
            String trustStore = System.getProperty("stubs.http.https.truststore");
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trustStore == null ? null
                    : keyStore(trustStore, System.getProperty("stubs.http.https.truststore.password", "").toCharArray()));
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                    Integer.getInteger("stubs.http.https.port", 8443)), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters parameters = ssl.getDefaultSSLParameters();
                    parameters.setWantClientAuth(trustStore != null);
                    params.setSSLParameters(parameters);
                }
            });
            server.handlers().values().forEach(handler -> handler.clientCertificatesChecked = trustStore != null);
            server.listen(https);
        }
        return server;
    }

    /** The HTTP port. */
    public int port() {
        return servers.get(0).getAddress().getPort();
    }

    /** The HTTPS port, or 0 without HTTPS. */
    public int httpsPort() {
        return servers.size() > 1 ? servers.get(1).getAddress().getPort() : 0;
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
        executor.shutdownNow();
    }

    private Map<String, StandInHandler> handlers() {
        return Map.ofEntries(Map.entry("/esia", esia), Map.entry("/oidc", alfaId), Map.entry("/sberid", sberId),
                Map.entry("/sats", sats), Map.entry("/spar", spar), Map.entry("/smart", smart),
                Map.entry("/payment", sberbank), Map.entry("/rtk", rostelecom), Map.entry("/hotwifi", hotwifi),
                Map.entry("/_info", hotwifi), Map.entry("/wififix", wififix), Map.entry("/volga", volga),
                Map.entry("/sso", sso), Map.entry("/wifi-cab", wifiCab), Map.entry("/internal-redirect", internalRedirect));
    }

    private void listen(HttpServer server) {
        handlers().forEach(server::createContext);
        server.setExecutor(executor);
        server.start();
        servers.add(server);
    }

    private static KeyStore keyStore(String path, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            keyStore.load(in, password);
        }
        return keyStore;
    }

    static void log(String message) {
        System.out.println("[http stand-in] " + message);
    }
}
