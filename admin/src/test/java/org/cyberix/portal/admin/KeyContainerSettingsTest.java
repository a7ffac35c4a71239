/*
 * Sends the admin settings forms that take an uploaded PKCS12 key container through a signed-in
 * session and checks both the refusals and what reaches the property store. One container is built
 * before all tests and shared by them. Each test first clears the stored container with store(...,
 * null), so a value left by an earlier run cannot satisfy the "upload the container" check.
 * Session.upload takes the action, the name of the file field, the bytes (null for no file) and
 * the other fields as name/value pairs. The outcome is read back through properties(),
 * portalCalls() and assertLogged.
 */
package org.cyberix.portal.admin;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.values.EsiaEnvironment;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings with a key container (PKCS12) uploaded from the screen: ESIA, Alfa ID, Sber ID and
 * the Rostelecom payments.
 */
class KeyContainerSettingsTest extends SystemSettingsTest {

    /**
     * Protects both the private key entry and the container itself. The first test swaps the last
     * form value for "wrong" so that opening the container fails.
     */
    private static final String PASSWORD = "secret";

    private byte[] container;

    /** A PKCS12 container with a key and its self-signed certificate, as the services issue them. */
    @BeforeAll
    void createContainer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit RSA key pair signs the certificate and is stored as the container's private
        // key.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name name = new X500Name("CN=portal");
        // The certificate is self-signed: the issuer and the subject are the same name, the serial
        // number is 1, and it is valid from now for 86,400,000 ms, which is 24 hours. It is signed
        // with SHA256withRSA by the pair's own private key.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with a null stream initialises an empty key store. Without this call,
        // setKeyEntry throws KeyStoreException.
        store.load(null, null);
        // Stores one entry under the alias "key" with a chain of a single certificate. The key
        // password is the same as the store password, so the one form password opens both.
        store.setKeyEntry("key", pair.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[]{certificate});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        store.store(bytes, PASSWORD.toCharArray());
        // These bytes are the file every valid upload sends.
        container = bytes.toByteArray();
    }

    @Test
    void esiaNeedsAContainerThatOpensAndKeepsItsSettingsWhenSwitchedOff() throws Exception {
        // Clears any stored container so that the upload without a file below must be refused.
        store(Module.ESIA, null, EsiaProperties.KEY_CONTAINER, null);
        try (Session admin = signIn("admin", "admin")) {
            // The password is the last pair, so the steps below can swap it by index without
            // rebuilding the form.
            String[] form = {"esia.enabled", "on", "esia.client.id", "PORTAL", "esia.environment", "TEST",
                    "esia.scopes", "openid fullname", "esia.key.password", PASSWORD};

            Answer noContainer = admin.upload("change_esia_settings", "esia.key.container", null, form);
            assertEquals(400, noContainer.status());
            assertEquals("Upload the ESIA key container", noContainer.json().getString("error"));

            // Sends 10241 zero bytes, one byte more than 10 × 1024 = 10240. The refusal is
            // reported per field under "errorFields" rather than as the top-level "error".
            Answer tooLarge = admin.upload("change_esia_settings", "esia.key.container", new byte[10241], form);
            assertEquals("Key container (PKCS12, up to 10 KB)",
                    tooLarge.json().getJSONObject("errorFields").getString("esia.key.container"));

            form[form.length - 1] = "wrong";
            // The container is valid here and only the password is wrong, so the refusal comes
            // from opening the container.
            Answer wrongPassword = admin.upload("change_esia_settings", "esia.key.container", container, form);
            assertEquals(400, wrongPassword.status());
            assertTrue(wrongPassword.json().getString("error").startsWith("The key container cannot be opened: "));
            // The failed attempt must leave the stored container still empty.
            assertEquals(null, properties().getProperties(Module.ESIA).get(EsiaProperties.KEY_CONTAINER));
            // The result is discarded so that the equality check after the save covers only the
            // calls made by that save.
            portalCalls();

            form[form.length - 1] = PASSWORD;
            Answer saved = admin.upload("change_esia_settings", "esia.key.container", container, form);
            // The JSON answer is passed as the assertion message, so a failed save shows its
            // errors.
            assertTrue(saved.json().getBoolean("success"), saved.json().toString());
            Values values = properties().getProperties(Module.ESIA);
            assertArrayEquals(container, values.get(EsiaProperties.KEY_CONTAINER));
            assertEquals(EsiaEnvironment.TEST, values.get(EsiaProperties.ENVIRONMENT));
            assertEquals("openid fullname", values.get(EsiaProperties.SCOPES));
            // The save of this form produces exactly one reconfigure call and no cache clear,
            // unlike the two sign-in services in the test below.
            assertEquals(List.of(reconfigure("esia")), portalCalls());
            assertLogged("action=ESIA_SETTINGS_EDIT", "'esia.key.container'");

            // Switched off, only the flag changes; the stored container must still open.
            admin.upload("change_esia_settings", "esia.key.container", null, "esia.client.id", "OTHER",
                    "esia.environment", "PRODUCTION", "esia.scopes", "", "esia.key.password", PASSWORD);
            // The form has no "esia.enabled" field, so it reads as switched off. The client ID
            // stays "PORTAL" even though "OTHER" was sent.
            values = properties().getProperties(Module.ESIA);
            assertEquals(false, values.get(EsiaProperties.ENABLED));
            assertEquals("PORTAL", values.get(EsiaProperties.CLIENT_ID));
        }
    }

    /**
     * Each row gives the action, module, field prefix, service name shown in the error,
     * reconfigure target, stored property and logged action, in the order of the test's
     * parameters.
     */
    static Stream<Arguments> signInServices() {
        return Stream.of(
                Arguments.of("change_alfaid_settings", Module.ALFA_ID, "alfa.id", "Alfa ID", "alfaId",
                        AlfaIdProperties.CONTAINER_CERTIFICATE, "ALFA_ID_SETTINGS_EDIT"),
                Arguments.of("change_sberid_settings", Module.SBER_ID, "sber.id", "Sber ID", "sberId",
                        SberIdProperties.CONTAINER_CERTIFICATE, "SBER_ID_SETTINGS_EDIT"));
    }

    /** Alfa ID and Sber ID take the container from the file field named like its password field. */
    @ParameterizedTest(name = "{0}")
    @MethodSource("signInServices")
    void signInServicesTakeTheContainerFromThePasswordField(String action, Module module, String prefix, String service,
                                                            String reconfigured, Property<byte[]> stored,
                                                            String logged) throws Exception {
        // Clears the stored container of the module under test, so the first upload without a file
        // must be refused.
        store(module, null, stored, null);
        // The same name is both the text field carrying the password (the last pair of the form)
        // and the file field of the upload.
        String field = prefix + ".container.password";
        String[] form = {prefix + ".enabled", "on", prefix + ".client.id", "portal", prefix + ".client.secret", "client-secret",
                prefix + ".environment", "TEST", prefix + ".scopes", "openid", field, PASSWORD};
        try (Session admin = signIn("admin", "admin")) {
            Answer noContainer = admin.upload(action, field, null, form);
            assertEquals(400, noContainer.status());
            assertEquals("Upload the " + service + " key container", noContainer.json().getString("error"));

            // 10241 bytes is one byte past 10 × 1024. The error is keyed by the password field's
            // name, because that is the file field here.
            Answer tooLarge = admin.upload(action, field, new byte[10241], form);
            assertEquals("Key container (PKCS12, up to 10 KB)", tooLarge.json().getJSONObject("errorFields").getString(field));
            // Neither refusal sends anything to the running portal.
            assertEquals(List.of(), portalCalls());

            Answer saved = admin.upload(action, field, container, form);
            assertTrue(saved.json().getBoolean("success"), saved.json().toString());
            assertArrayEquals(container, properties().getProperties(module).get(stored));
            // A successful save clears the PropertiesDao cache and then reconfigures the service,
            // in that order.
            assertEquals(List.of(clearCache("PropertiesDao"), reconfigure(reconfigured)), portalCalls());
            // The log names the container as prefix + ".container", not by the field it was
            // uploaded through.
            assertLogged("action=" + logged, "'" + prefix + ".container'");
        }
    }

    @Test
    void rostelecomPaymentsNeedAnHttpsM2mAddressASourceIdAndAContainer() throws Exception {
        store(Module.ROSTELECOM_PAYMENT, null, RostelecomPaymentProperties.ROSTELECOM_CONTAINER_CERTIFICATE, null);
        try (Session admin = signIn("admin", "admin")) {
            // A valid container is sent with two bad values. The refusals therefore come only from
            // the field checks: the "http" scheme and a source ID containing a hyphen and spaces.
            Answer invalid = admin.upload("change_rtk_payment_settings", "rostelecom.container", container,
                    form("http://localhost:8443/m2m", "wi-fi portal"));
            assertEquals("M2M address (https://)", invalid.json().getJSONObject("errorFields").getString("rostelecom.base.m2m.url"));
            assertEquals("Source system ID (letters and digits)",
                    invalid.json().getJSONObject("errorFields").getString("rostelecom.src.system.id"));

            // Both fields are valid now, so the missing file is the only reason for the refusal.
            Answer noContainer = admin.upload("change_rtk_payment_settings", "rostelecom.container", null,
                    form("https://localhost:8443/m2m", "Портал1"));
            assertEquals(400, noContainer.status());
            assertEquals("Upload the Rostelecom key container", noContainer.json().getString("error"));
            assertEquals(List.of(), portalCalls());

            Answer saved = admin.upload("change_rtk_payment_settings", "rostelecom.container", container,
                    form("https://localhost:8443/m2m", "Портал1"));
            assertTrue(saved.json().getBoolean("success"), saved.json().toString());
            Values values = properties().getProperties(Module.ROSTELECOM_PAYMENT);
            assertEquals("Портал1", values.get(RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID));
            // The form value "5" for the connection limit is stored as the integer 5.
            assertEquals(5, values.get(RostelecomPaymentProperties.ROSTELECOM_MAX_M2M_CONNECTION));
            assertArrayEquals(container, values.get(RostelecomPaymentProperties.ROSTELECOM_CONTAINER_CERTIFICATE));
            // As with the sign-in services, the cache is cleared before the service is
            // reconfigured.
            assertEquals(List.of(clearCache("PropertiesDao"), reconfigure("rostelecomPayment")), portalCalls());
            assertLogged("action=PAYMENT_SETTINGS_EDIT", "'rostelecom.container'");
        }
    }

    /**
     * Only the M2M address and the source ID vary between the tests. The password is the last pair
     * and is also sent for the file field "rostelecom.container".
     */
    private static String[] form(String m2mUrl, String sourceId) {
        return new String[]{"rostelecom.user.url", "http://localhost:8099/rtk/pay", "rostelecom.base.m2m.url", m2mUrl,
                "rostelecom.src.system.id", sourceId, "rostelecom.connections.max", "5",
                "rostelecom.connection.timeout", "10000", "rostelecom.container.password", PASSWORD};
    }
}
