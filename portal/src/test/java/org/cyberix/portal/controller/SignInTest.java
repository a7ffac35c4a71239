package org.cyberix.portal.controller;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveGenParameterSpec;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.stubs.http.PaymentAdvertStandIn;
import org.cyberix.stubs.http.StandInServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Base of the sign-in tests: guests behind the access point of PageIndexControllerTest, the
 * stand-in HTTP program on a free port (its shipped data, with the ESIA client bound to the
 * certificate of the key container made here) and module settings written as the admin writes them.
 * Its guests are its own {@link Guest}, in place of GuestTest's.
 */
abstract class SignInTest extends GuestTest {

    static final String CONTAINER_PASSWORD = "container-pass";

    static StandInServer standIn;
    static byte[] esiaContainer;

    @BeforeAll
    static void startStandIn(@TempDir Path dir) throws Exception {
        Path certificate = dir.resolve("esia.crt");
        esiaContainer = container("ECGOST3410-2012", new ECNamedCurveGenParameterSpec("Tc26-Gost-3410-12-256-paramSetA"),
                "GOST3411-2012-256WITHECGOST3410-2012-256", certificate);
        JSONObject data = PaymentAdvertStandIn.data();
        data.getJSONObject("esia").getJSONObject("clients").put("CYBERIX-PORTAL",
                new JSONObject().put("certificate", certificate.toString()));
        standIn = StandInServer.start(0, data);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop();
    }

    String standInUrl() {
        return "http://localhost:" + standIn.port();
    }

    /**
     * Changes the module's global settings and has the program reload them, as the admin does; after
     * the test they are put back and reloaded again.
     */
    void configure(Module module, Reconfigurable reloaded, UnaryOperator<Values.Mutable> change) {
        afterTest(reloaded::reconfigure);
        setProperties(change.apply(Values.create(module).toMutable()), null);
        reloaded.reconfigure();
    }

    /**
     * A PKCS12 container (password {@link #CONTAINER_PASSWORD}) with a new key pair and its self-signed
     * certificate, also written to the given file if there is one.
     */
    static byte[] container(String algorithm, AlgorithmParameterSpec spec, String signatureAlgorithm, Path certificateFile)
            throws Exception {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, provider);
        generator.initialize(spec);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Cyberix portal test");
        Instant now = Instant.now();
        X509Certificate certificate = new JcaX509CertificateConverter().setProvider(provider).getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date.from(now.minus(1, ChronoUnit.DAYS)),
                        Date.from(now.plus(1, ChronoUnit.DAYS)), name, keys.getPublic())
                        .build(new JcaContentSignerBuilder(signatureAlgorithm).setProvider(provider).build(keys.getPrivate())));
        if (certificateFile != null) {
            Files.write(certificateFile, certificate.getEncoded());
        }
        KeyStore store = KeyStore.getInstance("PKCS12", provider);
        store.load(null, null);
        store.setKeyEntry("key", keys.getPrivate(), CONTAINER_PASSWORD.toCharArray(), new X509Certificate[] {certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, CONTAINER_PASSWORD.toCharArray());
        return out.toByteArray();
    }

    /** A guest's browser behind the access point: its headers and its portal session. */
    final class Guest {
        final String mac;
        private String cookie;

        Guest(String mac) {
            this.mac = mac;
        }

        ResponseEntity<String> get(String path) {
            return send(RequestEntity.get(URI.create(path.startsWith("http") ? path : url(path))), null);
        }

        ResponseEntity<String> post(String path, Map<String, String> form) {
            LinkedMultiValueMap<String, String> body = new LinkedMultiValueMap<>();
            form.forEach(body::add);
            return send(RequestEntity.post(URI.create(url(path))).contentType(MediaType.APPLICATION_FORM_URLENCODED), body);
        }

        private ResponseEntity<String> send(RequestEntity.HeadersBuilder<?> request, Object body) {
            request.headers(headers -> {
                headers.addAll(apHeaders(mac, "not-auth"));
                // This access point names no location.
                headers.remove("X-Cyberix-CP-AP-Location");
            });
            if (cookie != null) {
                request.header(HttpHeaders.COOKIE, cookie);
            }
            ResponseEntity<String> response = http.exchange(body == null ? request.build()
                    : ((RequestEntity.BodyBuilder) request).body(body), String.class);
            String setCookie = response.getHeaders().getFirst(HttpHeaders.SET_COOKIE);
            if (setCookie != null) {
                cookie = setCookie.split(";", 2)[0];
            }
            return response;
        }
    }
}
