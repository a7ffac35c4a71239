/*
 * Checks each system-integration settings screen against a stored value. For every entry of
 * screens(), the test stores one property of a module, opens the menu item through a signed-in
 * admin session, and expects two things in the page: the form's data-action and the field filled
 * with that value. Polly is checked in a test of its own because its screen is the page
 * pollyManage.htm rather than a menu item of the main shell. The last test signs in an operator
 * who lacks the right. It checks the menu, the 403 and 404 error pages and the refused actions,
 * and confirms the NBI settings are left as they were.
 */
package org.cyberix.portal.admin;

import java.net.http.HttpResponse;
import java.util.stream.Stream;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.property.modules.PcrfProperties;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.core.property.modules.RostelecomPaymentProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.modules.SberbankPaymentProperties;
import org.cyberix.portal.core.property.modules.SmartProperties;
import org.cyberix.portal.core.property.modules.SparProperties;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.core.property.modules.VolgaProperties;
import org.cyberix.portal.core.property.modules.WifiCabProperties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The system-integration screens: each shows its stored settings in the form that posts its
 * action; an operator without the system settings right neither sees nor opens them, and the
 * actions refuse him.
 */
class SystemScreensTest extends SystemSettingsTest {

    /**
     * Each entry becomes one run of the parameterized test. The value's type decides the expected
     * markup: a Boolean, such as the BRAS enabled flag, is looked for as a checked box. Any other
     * value is looked for as a value attribute printed with its string form, so NGW's 18080 must
     * appear as value="18080".
     */
    static Stream<Arguments> screens() {
        return Stream.of(
                screen("system", "change_epadmin_settings", Module.CONSTRUCTOR, EpcProperties.TITLE, "Screen title"),
                screen("alert", "change_alert_settings", Module.ALERT, AlertProperties.EMAIL_SUBJECT, "Screen alert"),
                screen("nbi", "change_nbi_settings", Module.NBI, NbiProperties.PATH, "/nbi"),
                screen("ngw", "change_notif_gw_settings", Module.NGW, NgwProperties.PORT, 18080),
                screen("bras", "change_bras_settings", Module.BRAS, BrasProperties.ENABLED, true),
                screen("pcrf", "change_pcrf_settings", Module.PCRF, PcrfProperties.PORT, 18081),
                screen("wifiCab", "change_wificab_settings", Module.WIFI_CAB, WifiCabProperties.PORT, 18082),
                screen("esia", "change_esia_settings", Module.ESIA, EsiaProperties.CLIENT_ID, "esia-screen"),
                screen("alfaid", "change_alfaid_settings", Module.ALFA_ID, AlfaIdProperties.CLIENT_ID, "alfa-screen"),
                screen("sberid", "change_sberid_settings", Module.SBER_ID, SberIdProperties.CLIENT_ID, "sber-screen"),
                screen("sats", "change_sats_settings", Module.SATS, SatsProperties.NAS_ID, "nas-screen"),
                screen("volga", "change_volga_settings", Module.VOLGA, VolgaProperties.API_KEY, "volga-screen"),
                screen("mercury", "change_mercury_settings", Module.MERCURY, MercuryProperties.PORT, 50051),
                screen("ted", "change_ted_settings", Module.TED, TedProperties.USER_MAC_STORAGE_TIME, 3),
                screen("paymentSberbank", "change_payment_settings", Module.SBERBANK_PAYMENT,
                        SberbankPaymentProperties.SBERBANK_CONNECTION_TIMEOUT, 12345),
                screen("paymentRostelecom", "change_rtk_payment_settings", Module.ROSTELECOM_PAYMENT,
                        RostelecomPaymentProperties.ROSTELECOM_SRC_SYSTEM_ID, "rtkScreen"),
                screen("spar", "change_spar_settings", Module.SPAR, SparProperties.USERNAME, "spar-screen"),
                screen("smart", "change_smart_settings", Module.SMART, SmartProperties.USERNAME, "smart-screen"),
                screen("mobileId", "change_mobile_id_settings", Module.MOBILE_ID, MobileIDProperties.CONNECTION_TIMEOUT, 17));
    }

    /**
     * Binds the value's type to the property's type parameter T, so a mismatched pair in screens()
     * fails to compile. Arguments.of alone accepts any objects.
     */
    private static <T> Arguments screen(String menu, String action, Module module, Property<T> property, T value) {
        return Arguments.of(menu, action, module, property, value);
    }

    /**
     * The {0} pattern names each run after its menu item, so a failing screen is named in the
     * report.
     */
    @ParameterizedTest(name = "{0}")
    @MethodSource("screens")
    <T> void theScreenShowsItsSettingsInTheFormOfItsAction(String menu, String action, Module module,
                                                           Property<T> property, T value) throws Exception {
        // Stores the value in the module's settings before the page is rendered, so the form can
        // only show it by reading storage. The second argument is null here, where TariffsTest
        // passes a portal id.
        store(module, null, property, value);
        // Closing the session posts logout and asserts a 302, so a failed logout also fails the
        // run.
        try (Session admin = signIn("admin", "admin")) {
            // screen asks for main.htm?menu=<menu> with an HTML-first Accept header.
            HttpResponse<String> page = admin.screen(menu);

            assertEquals(200, page.statusCode());
            String body = page.body();
            // The data-action proves the form posts the action paired with this menu in screens();
            // the whole body is the failure message.
            assertTrue(body.contains("data-action=\"" + action + "\""), body);
            // With the ternary, a Boolean expects name="<property name>" checked, and for example
            // the PCRF port expects name="<property name>" value="18081".
            assertTrue(body.contains(value instanceof Boolean
                    ? "name=\"" + property.getName() + "\" checked"
                    : "name=\"" + property.getName() + "\" value=\"" + value + "\""), body);
        }
    }

    @Test
    void thePollyScreenShowsTheLocalSettingsInTheFormOfItsAction() throws Exception {
        // Polly's setting is stored like the others, but its page is fetched by path instead of
        // through a menu item.
        store(Module.POLLY, null, PollyProperties.GRPC_HOST, "polly-screen");
        try (Session admin = signIn("admin", "admin")) {
            HttpResponse<String> page = admin.get("pollyManage.htm");

            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("data-action=\"change_polly_settings\""), page.body());
            // The field name is written out literally here instead of being taken from the
            // property's getName.
            assertTrue(page.body().contains("name=\"grpc.host\" value=\"polly-screen\""), page.body());
        }
    }

    @Test
    void anOperatorWithoutTheSystemSettingsRightHasNoScreensAndIsRefused() throws Exception {
        // Snapshot of the NBI settings, compared after the refused save to prove nothing was
        // written.
        Values nbiBefore = properties().getProperties(Module.NBI);
        try (Session operator = signIn("operator", "operator")) {
            String main = operator.get("main.htm").body();
            // The dashboard link shows the operator does see the shell; only the system items are
            // missing from it.
            assertTrue(main.contains("menu=dashboard"), main);
            assertFalse(main.contains("menu=nbi"), main);

            // Opening the screen by URL anyway is answered 403, and because get asks for HTML
            // first, the answer is the error page.
            HttpResponse<String> nbi = operator.screen("nbi");
            assertEquals(403, nbi.statusCode());
            assertTrue(nbi.body().contains("<h1>Error 403</h1>"), nbi.body());
            // An unknown portal name in vp is answered with the 404 error page in the same way.
            HttpResponse<String> noPortal = operator.get("main.htm?vp=nosuch");
            assertEquals(404, noPortal.statusCode());
            assertTrue(noPortal.body().contains("<h1>Error 404</h1>"), noPortal.body());

            // The post carries the Referer and CSRF header as the screen's script would, so the
            // refusal has to come from the rights check. The answer is a 400 with the reason in
            // the error field.
            Answer refused = operator.post("change_nbi_settings", "protocol", "http", "host", "localhost",
                    "port", "8080", "path", "/nbi", "login", "operator", "password", "operator");
            assertEquals(400, refused.status());
            assertEquals("System error: You have no rights to save system settings", refused.json().getString("error"));
            assertEquals(nbiBefore.getValues(), properties().getProperties(Module.NBI).getValues());

            // This refusal comes back as a warning field instead of an error with its own text, so
            // both fields are checked.
            Answer alert = operator.post("get_alert_destinations");
            assertEquals("You have no permissions to manage settings", alert.json().getString("warning"));
        }
    }
}
