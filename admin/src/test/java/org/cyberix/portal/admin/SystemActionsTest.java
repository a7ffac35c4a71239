/*
 * These integration tests cover the settings actions of the system screens. FORMS holds one valid
 * field list per action as alternating name and value entries, and form copies one and overrides
 * values by field name. savedSettings and refusedSettings feed two parameterized tests. The first
 * posts a valid form and checks the stored values, the exact list of portal calls and the audit
 * log. The second changes one field to a bad value and checks the status, the message key, that
 * the module's values are unchanged and that there are no portal calls. The remaining tests cover
 * actions with effects of their own: alert destinations, the gateway's SMS switch, cache clearing,
 * Polly token signing and SATS switch-off.
 */
package org.cyberix.portal.admin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.property.modules.PcrfProperties;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.SberbankPaymentProperties;
import org.cyberix.portal.core.property.modules.SmartProperties;
import org.cyberix.portal.core.property.modules.SparProperties;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.core.property.modules.VolgaProperties;
import org.cyberix.portal.core.property.modules.WifiCabProperties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings actions of the system-integration screens: what they store, what the running
 * portal is told, what the logging stand-in gets, and the checks that refuse a form.
 */
class SystemActionsTest extends SystemSettingsTest {

    /**
     * Serves as the address field of several forms and as the value they are expected to store.
     * Polly stores it with a trailing slash added.
     */
    private static final String URL = "http://localhost:8099/service";

    /** A valid form of each action. */
    private static final Map<String, List<String>> FORMS = Map.ofEntries(
            Map.entry("change_epadmin_settings", List.of("title", "Constructor", "session.timeout", "45",
                    "favicon.id", "", "portal.host", "localhost", "portal.port", "9000", "resource.size.max", "5",
                    "image.resolution.max", "720p", "video.duration.max", "60", "video.size.max", "30",
                    "change.user.agreement.allowed", "on")),
            Map.entry("change_alert_settings", List.of("sms.send", "on", "email.send", "off",
                    "email.subject", "Portal alert", "email.body", "The portal fails", "repeat.period.min", "300")),
            Map.entry("change_nbi_settings", List.of("protocol", "http", "host", "localhost", "port", "8080",
                    "path", "/nbi", "login", "softwlc_service", "password", "softwlc_service")),
            Map.entry("change_pcrf_settings", List.of("host", "localhost", "port", "8080",
                    "read.timeout", "20", "write.timeout", "25")),
            Map.entry("change_mercury_settings", List.of("host", "localhost", "port", "50051")),
            Map.entry("change_wificab_settings", List.of("protocol", "https", "host", "localhost", "port", "8443")),
            Map.entry("change_ted_settings", List.of("enabled", "on", "api.url", URL, "connection.timeout", "x",
                    "connections.max", "7", "user.mac.storage.days", "2")),
            Map.entry("change_spar_settings", List.of("enabled", "on", "api.url", URL, "username", "spar",
                    "password", "secret", "connection.timeout", "15", "connections.max", "x")),
            Map.entry("change_smart_settings", List.of("enabled", "off", "api.url", URL, "username", "smart",
                    "password", "secret", "connection.timeout", "x", "connections.max", "4")),
            Map.entry("change_mobile_id_settings", List.of("enabled", "off", "api.url", URL,
                    "connection.timeout", "15", "connections.max", "4")),
            Map.entry("change_volga_settings", List.of("url", URL, "api.id", "5", "api.key", "volga-key")),
            Map.entry("change_sats_settings", List.of("enabled", "on", "url", URL, "connections.max", "x",
                    "connection.timeout", "5000", "nas.id", "nas-1", "nas.secret", "secret")),
            Map.entry("change_payment_settings", List.of("sberbank.connection.timeout", "x",
                    "sberbank.connections.max", "9")),
            Map.entry("change_polly_settings", List.of("enabled", "off", "proxy.pass", "off", "http.url", URL,
                    "grpc.host", "localhost", "grpc.port", "50052", "secret", "polly-saved")));

    /** The valid form of the action with some fields changed. */
    private static String[] form(String action, String... changes) {
        // The FORMS lists are immutable, so a copy is taken before values are replaced.
        List<String> fields = new ArrayList<>(FORMS.get(action));
        // Changes come as name and value pairs, so their count must be even. Each name must be a
        // field of the form, because indexOf locates it.
        for (int i = 0; i < changes.length; i += 2) {
            // The value sits right after its name. For example, form("change_volga_settings",
            // "api.id", "-1") finds api.id at index 2 and sets index 3 to "-1".
            fields.set(fields.indexOf(changes[i]) + 1, changes[i + 1]);
        }
        // Returned as an array so it can go straight into varargs post calls.
        return fields.toArray(String[]::new);
    }

    static Stream<Arguments> savedSettings() {
        // Each case gives the action, the audit action name expected in the log, the module, the
        // values it must store and the portal calls in order. SATS and payment expect a
        // PropertiesDao cache clear before their reconfigure, and the list comparison makes that
        // order part of the test.
        return Stream.of(
                saved("change_nbi_settings", "NBI_SETTINGS_EDIT", Module.NBI,
                        Map.of(NbiProperties.PATH, "/nbi", NbiProperties.LOGIN, "softwlc_service"), reconfigure("nbi")),
                saved("change_pcrf_settings", "PCRF_SETTINGS_EDIT", Module.PCRF,
                        Map.of(PcrfProperties.READ_TIMEOUT, Duration.ofSeconds(20),
                                PcrfProperties.WRITE_TIMEOUT, Duration.ofSeconds(25)), reconfigure("pcrf")),
                saved("change_mercury_settings", "MERCURY_SETTINGS_EDIT", Module.MERCURY,
                        Map.of(MercuryProperties.HOST, "localhost", MercuryProperties.PORT, 50051), reconfigure("mercury")),
                // Numbers that are no numbers are stored as the defaults.
                saved("change_ted_settings", "TED_SETTINGS_EDIT", Module.TED,
                        Map.of(TedProperties.ENABLED, true, TedProperties.API_URL, URL, TedProperties.MAX_TOTAL_CONNECTIONS, 7,
                                TedProperties.CONNECTION_TIMEOUT, TedProperties.CONNECTION_TIMEOUT.getDefaultValue()),
                        reconfigure("ted")),
                saved("change_spar_settings", "SPAR_SETTINGS_EDIT", Module.SPAR,
                        Map.of(SparProperties.ENABLED, true, SparProperties.USERNAME, "spar", SparProperties.CONNECTION_TIMEOUT, 15,
                                SparProperties.MAX_TOTAL_CONNECTIONS, SparProperties.MAX_TOTAL_CONNECTIONS.getDefaultValue()),
                        reconfigure("spar")),
                saved("change_smart_settings", "SMART_SETTINGS_EDIT", Module.SMART,
                        Map.of(SmartProperties.ENABLED, false, SmartProperties.PASSWORD, "secret", SmartProperties.MAX_TOTAL_CONNECTIONS, 4,
                                SmartProperties.CONNECTION_TIMEOUT, SmartProperties.CONNECTION_TIMEOUT.getDefaultValue()),
                        reconfigure("smart")),
                saved("change_mobile_id_settings", "MOBILE_ID_SETTINGS_EDIT", Module.MOBILE_ID,
                        Map.of(MobileIDProperties.ENABLED, false, MobileIDProperties.API_URL, URL,
                                MobileIDProperties.CONNECTION_TIMEOUT, 15), reconfigure("mobileId")),
                saved("change_volga_settings", "VOLGA_SETTINGS_EDIT", Module.VOLGA,
                        Map.of(VolgaProperties.URL, URL, VolgaProperties.API_ID, 5, VolgaProperties.API_KEY, "volga-key"),
                        reconfigure("volga")),
                saved("change_sats_settings", "SATS_SETTINGS_EDIT", Module.SATS,
                        Map.of(SatsProperties.ENABLED, true, SatsProperties.NAS_ID, "nas-1", SatsProperties.CONNECTION_TIMEOUT, 5000,
                                SatsProperties.MAX_CONNECTIONS, SatsProperties.MAX_CONNECTIONS.getDefaultValue()),
                        clearCache("PropertiesDao"), reconfigure("sats")),
                saved("change_payment_settings", "PAYMENT_SETTINGS_EDIT", Module.SBERBANK_PAYMENT,
                        Map.of(SberbankPaymentProperties.SBERBANK_MAX_CONNECTIONS, 9,
                                SberbankPaymentProperties.SBERBANK_CONNECTION_TIMEOUT,
                                SberbankPaymentProperties.SBERBANK_CONNECTION_TIMEOUT.getDefaultValue()),
                        clearCache("PropertiesDao"), reconfigure("sberbankPayment")));
    }

    private static Arguments saved(String action, String logged, Module module, Map<Property<?>, Object> stored,
                                   PortalCall... calls) {
        // The calls become a List so they can be compared with portalCalls() by equality, element
        // by element.
        return Arguments.of(action, logged, module, stored, Arrays.asList(calls));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("savedSettings")
    void savedSettingsAreLoggedAndReachThePortal(String action, String logged, Module module,
                                                 Map<Property<?>, Object> stored, List<PortalCall> calls) throws Exception {
        try (Session admin = signIn("admin", "admin")) {
            Answer answer = admin.post(action, form(action));

            // The JSON answer serves as the failure message, so a refusal shows its reason.
            assertEquals(200, answer.status(), answer.json().toString());
            assertTrue(answer.json().getBoolean("success"), answer.json().toString());
            Values values = properties().getProperties(module);
            // Only the properties named in the map are checked; other values of the module may be
            // anything.
            stored.forEach((property, value) -> assertEquals(value, values.get(property), property.getName()));
            // The calls are compared as one list, so an extra call, a missing one or a reordering
            // fails.
            assertEquals(calls, portalCalls());
            // The log must carry both the acting user and the audit action name.
            assertLogged("user=admin", "action=" + logged);
        }
    }

    /**
     * Hard refusals answer 400 with an error key whose text begins with "System error:". Soft ones
     * answer 200 with a warning key. In both cases nothing may be stored.
     */
    static Stream<Arguments> refusedSettings() {
        String port = "System error: The port must be a number from 1 to 65535";
        String protocol = "System error: The protocol must be http or https";
        // Each bad value lies just outside its rule. For example, port 70000 is above 65535,
        // api.id 0 is not positive, session timeout 0 is under a minute, resource size 21 is over
        // 20 MB and video duration 301 is over 300 s.
        return Stream.of(
                refused(Module.NBI, "change_nbi_settings", 400, "error", protocol, "protocol", "ftp"),
                refused(Module.NBI, "change_nbi_settings", 400, "error", port, "port", "70000"),
                refused(Module.MERCURY, "change_mercury_settings", 400, "error", "System error: Wrong host", "host", "bad host"),
                refused(Module.PCRF, "change_pcrf_settings", 400, "error",
                        "System error: Wrong value of write.timeout: a whole number of seconds is expected", "write.timeout", "1.5"),
                refused(Module.WIFI_CAB, "change_wificab_settings", 400, "error", protocol, "protocol", "ftp"),
                refused(Module.POLLY, "change_polly_settings", 400, "error", port, "grpc.port", "70000"),
                refused(Module.ALERT, "change_alert_settings", 400, "error", "System error: For input string: \"soon\"",
                        "repeat.period.min", "soon"),
                refused(Module.VOLGA, "change_volga_settings", 200, "warning", "Wrong host", "url", "volga"),
                refused(Module.VOLGA, "change_volga_settings", 200, "warning", "The API ID must be a positive number", "api.id", "0"),
                refused(Module.VOLGA, "change_volga_settings", 200, "warning", "Enter the API key", "api.key", " "),
                refused(Module.TED, "change_ted_settings", 200, "warning", "Wrong address", "api.url", "ted"),
                refused(Module.SPAR, "change_spar_settings", 200, "warning", "Wrong address", "api.url", "spar"),
                refused(Module.SMART, "change_smart_settings", 200, "warning", "Wrong address", "api.url", "smart"),
                refused(Module.MOBILE_ID, "change_mobile_id_settings", 200, "warning", "Wrong address", "api.url", "papaya"),
                refused(Module.CONSTRUCTOR, "change_epadmin_settings", 400, "error", port, "portal.port", "0"),
                refused(Module.CONSTRUCTOR, "change_epadmin_settings", 200, "warning",
                        "The session timeout must be at least one minute", "session.timeout", "0"),
                refused(Module.CONSTRUCTOR, "change_epadmin_settings", 200, "warning",
                        "The maximum resource size must be from 1 to 20 MB", "resource.size.max", "21"),
                refused(Module.CONSTRUCTOR, "change_epadmin_settings", 200, "warning",
                        "Choose one of the offered resolutions", "image.resolution.max", "600p"),
                refused(Module.CONSTRUCTOR, "change_epadmin_settings", 200, "warning",
                        "The maximum video duration must be from 1 to 300 s", "video.duration.max", "301"),
                refused(Module.CONSTRUCTOR, "change_epadmin_settings", 200, "warning",
                        "The maximum video size must be from 1 to 100 MB", "video.size.max", "0"));
    }

    private static Arguments refused(Module module, String action, int status, String kind, String message,
                                     String field, String value) {
        // The second argument is only a label for the test name, such as port=70000. The posted
        // fields are built here with that one change.
        return Arguments.of(action, field + "=" + value, module, status, kind, message, form(action, field, value));
    }

    @ParameterizedTest(name = "{0} {1}")
    @MethodSource("refusedSettings")
    void invalidSettingsAreRefusedAndNothingIsStored(String action, String change, Module module, int status,
                                                     String kind, String message, String[] fields) throws Exception {
        // Read before the post so that the final comparison covers every value of the module.
        Values before = properties().getProperties(module);
        try (Session admin = signIn("admin", "admin")) {
            Answer answer = admin.post(action, fields);

            assertEquals(status, answer.status());
            // getString throws if the answer lacks the expected key, so a warning where an error
            // is due, or the reverse, fails here.
            assertEquals(message, answer.json().getString(kind));
            assertEquals(before.getValues(), properties().getProperties(module).getValues());
            assertEquals(List.of(), portalCalls());
        }
    }

    @Test
    void aRefusalOfAFormPostedToAdminIsShownOnTheScreen() throws Exception {
        try (Session admin = signIn("admin", "admin")) {
            // A plain form post to the admin page answers with a redirect, and the refusal appears
            // on the system screen as a warning paragraph.
            HttpResponse<String> refused = admin.submit("admin", "change_volga_settings",
                    form("change_volga_settings", "api.id", "-1"));
            assertEquals(302, refused.statusCode());
            assertTrue(admin.screen("system").body().contains("<p class=\"warning\">The API ID must be a positive number</p>"));
        }
    }

    @Test
    void constructorSettingsAreStoredAndNameThePortal() throws Exception {
        // An old title is stored first so the log line can show both the old and the new value.
        store(Module.CONSTRUCTOR, null, EpcProperties.TITLE, "Old title");
        try (Session admin = signIn("admin", "admin")) {
            // The only change from the valid form is that portal.port is set to portalPort().
            Answer answer = admin.post("change_epadmin_settings",
                    form("change_epadmin_settings", "portal.port", String.valueOf(portalPort())));

            assertTrue(answer.json().getBoolean("success"), answer.json().toString());
            Values values = properties().getProperties(Module.CONSTRUCTOR);
            assertEquals("Constructor", values.get(EpcProperties.TITLE));
            // The form's "45" is read as minutes.
            assertEquals(Duration.ofMinutes(45), values.get(EpcProperties.SESSION_TIMEOUT));
            assertEquals(portalPort(), values.get(EpcProperties.PORTAL_PORT));
            // The resolution "720p" is stored as the number 720, and the checkbox value "on" as
            // true.
            assertEquals(720, values.get(EpcProperties.IMAGE_MAX_RESOLUTION));
            assertEquals(true, values.get(EpcProperties.CHANGE_USER_AGREEMENT_ALLOWED));
            // Constructor settings cause no portal call.
            assertEquals(List.of(), portalCalls());
            assertLogged("action=EPADMIN_SETTINGS_EDIT", "'title' old_value='Old title' new_value='Constructor'");
        }
    }

    @Test
    void alertSettingsClearThePortalsPropertiesAndSayTheyAreSaved() throws Exception {
        try (Session admin = signIn("admin", "admin")) {
            Answer answer = admin.post("change_alert_settings", form("change_alert_settings"));

            assertTrue(answer.json().getBoolean("success"));
            Values values = properties().getProperties(Module.ALERT);
            assertEquals(true, values.get(AlertProperties.SEND_SMS));
            assertEquals(false, values.get(AlertProperties.SEND_EMAIL));
            // repeat.period.min "300" is stored as 5 minutes, so the field is read as seconds: 300
            // s is 5 min.
            assertEquals(Duration.ofMinutes(5), values.get(AlertProperties.MIN_REPEAT_PERIOD));
            // The only portal call is a PropertiesDao cache clear; there is no reconfigure.
            assertEquals(List.of(clearCache("PropertiesDao")), portalCalls());
            assertLogged("action=ALERT_SETTINGS_EDIT");
            assertTrue(admin.screen("alert").body().contains("The settings are saved"));
        }
    }

    @Test
    void alertDestinationsAreAddedEditedListedAndRemoved() throws Exception {
        // Destinations are emptied first so that the ids count from the first item added here: the
        // email is 1 and the SMS is 2.
        store(Module.ALERT, null, AlertProperties.DESTINATIONS, List.of());
        try (Session admin = signIn("admin", "admin")) {
            admin.post("save_alert_destination", "item", "{\"type\":\"email\",\"address\":\"noc@example.org\"}");
            admin.post("save_alert_destination", "item", "{\"type\":\"sms\",\"phone\":\"79001234567\"}");
            // Id 2 replaces the second item added, the SMS, instead of adding a third.
            Answer edited = admin.post("save_alert_destination", "item", "{\"type\":\"sms\",\"phone\":\"79007654321\",\"id\":2}");
            assertTrue(edited.json().getBoolean("success"));
            // The returned item carries no id.
            assertEquals("{\"phone\":\"79007654321\",\"type\":\"sms\"}", edited.json().getJSONObject("item").toString());
            assertLogged("action=ALERT_DESTINATION_EDIT", "old_value='{\"phone\":\"79001234567\",\"type\":\"sms\"}'");

            JSONArray items = admin.post("get_alert_destinations").json().getJSONArray("items");
            // The list keeps insertion order, with the edited SMS still second.
            assertEquals("[{\"address\":\"noc@example.org\",\"type\":\"email\"},{\"phone\":\"79007654321\",\"type\":\"sms\"}]",
                    items.toString());

            assertTrue(admin.post("remove_alert_destination", "id", "1").json().getBoolean("success"));
            assertLogged("action=ALERT_DESTINATION_DELETE", "noc@example.org");
            // After id 1 is removed only one item is left, so id 2 is out of range and the answer
            // is 400.
            Answer outOfRange = admin.post("remove_alert_destination", "id", "2");
            assertEquals(400, outOfRange.status());
            // The failed removal left the single remaining destination in place.
            assertEquals(1, properties().getProperties(Module.ALERT).get(AlertProperties.DESTINATIONS).size());
        }
    }

    @Test
    void templatedSmsTurnsAlertSmsOffAndAGatewayThatDoesNotAnswerIsAWarning() throws Exception {
        // Alert SMS is switched on first so the switch to off shows in the stored value and in the
        // log.
        store(Module.ALERT, null, AlertProperties.SEND_SMS, true);
        try (Session admin = signIn("admin", "admin")) {
            Answer answer = admin.post("change_notif_gw_settings", "host", "localhost", "port", "8080", "sms.templated", "on");

            assertTrue(answer.json().getBoolean("success"), answer.json().toString());
            assertEquals(true, properties().getProperties(Module.NGW).get(NgwProperties.TEMPLATED_SMS_SENDING));
            assertEquals(false, properties().getProperties(Module.ALERT).get(AlertProperties.SEND_SMS));
            assertEquals(List.of(reconfigure("notification")), portalCalls());
            // The log entry for the gateway action records the alert setting it changed.
            assertLogged("action=NGW_SETTINGS_EDIT", "'sms.send' old_value='true' new_value='false'");

            // Names under .invalid never resolve, so the gateway cannot answer. The settings are
            // still saved and only a warning is returned.
            Answer unreachable = admin.post("change_notif_gw_settings", "host", "ngw.invalid", "port", "8080", "sms.templated", "off");
            assertEquals("The settings are saved, but the notification gateway does not answer",
                    unreachable.json().getString("warning"));
            assertEquals("ngw.invalid", properties().getProperties(Module.NGW).get(NgwProperties.HOST));
            // The second post is also expected to produce exactly one notification reconfigure in
            // the list.
            assertEquals(List.of(reconfigure("notification")), portalCalls());

            // Sets the gateway back to localhost with templated sending off; the answer is not
            // checked.
            admin.post("change_notif_gw_settings", "host", "localhost", "port", "8080", "sms.templated", "off");
        }
    }

    @Test
    void brasSettingsClearEveryCacheOfThePortal() throws Exception {
        try (Session admin = signIn("admin", "admin")) {
            assertTrue(admin.post("change_bras_settings", "enabled", "on").json().getBoolean("success"));

            assertEquals(true, properties().getProperties(Module.BRAS).get(BrasProperties.ENABLED));
            // A single cache clear given null rather than a cache name.
            assertEquals(List.of(clearCache(null)), portalCalls());
            assertLogged("action=BRAS_SETTINGS_EDIT");
        }
    }

    @Test
    void customerCabinetSettingsAreStoredWithoutTellingThePortal() throws Exception {
        try (Session admin = signIn("admin", "admin")) {
            assertTrue(admin.post("change_wificab_settings", form("change_wificab_settings")).json().getBoolean("success"));

            Values values = properties().getProperties(Module.WIFI_CAB);
            assertEquals("https", values.get(WifiCabProperties.PROTOCOL));
            assertEquals(8443, values.get(WifiCabProperties.PORT));
            // Customer cabinet settings cause no portal call.
            assertEquals(List.of(), portalCalls());
            assertLogged("action=WIFI_CC_SETTINGS_EDIT");
        }
    }

    @Test
    void pollySettingsAreStoredAndSignThePollyTokens() throws Exception {
        try (Session admin = signIn("admin", "admin")) {
            Answer answer = admin.post("change_polly_settings", form("change_polly_settings"));

            assertTrue(answer.json().getBoolean("success"), answer.json().toString());
            Values values = properties().getProperties(Module.POLLY);
            // The URL field is stored with a trailing slash.
            assertEquals(URL + "/", values.get(PollyProperties.HTTP_URL));
            assertEquals("polly-saved", values.get(PollyProperties.SECRET));
            assertEquals(List.of(reconfigure("polly")), portalCalls());
            assertLogged("action=POLL_SETTINGS_EDIT");
            // The demo poll's parameters carry a token. verify throws unless it is signed with
            // HMAC-SHA256 under the secret just saved, so passing shows that the stored secret
            // signs new tokens.
            String token = new JSONObject(admin.get("poll/demo").body()).getJSONObject("params").getString("token");
            assertEquals("HS256", JWT.require(Algorithm.HMAC256("polly-saved")).build().verify(token).getAlgorithm());
        }
    }

    @Test
    void switchingSatsOffKeepsItsOtherSettings() throws Exception {
        // A NAS id is stored first, and the form then posts enabled off with a different NAS id.
        store(Module.SATS, null, SatsProperties.NAS_ID, "nas-kept");
        try (Session admin = signIn("admin", "admin")) {
            Answer answer = admin.post("change_sats_settings", form("change_sats_settings", "enabled", "off", "nas.id", "nas-2"));

            assertTrue(answer.json().getBoolean("success"));
            assertEquals(false, properties().getProperties(Module.SATS).get(SatsProperties.ENABLED));
            // With the switch off, only the enabled flag changed: the new NAS id was not stored.
            assertEquals("nas-kept", properties().getProperties(Module.SATS).get(SatsProperties.NAS_ID));
        }
    }
}
