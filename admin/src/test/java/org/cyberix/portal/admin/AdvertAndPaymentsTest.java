/*
 * Posts the advert and payment gateway actions of a portal. Valid settings must be stored and
 * shown again on the screens. Invalid ones must be answered with an error or per-field errors and
 * must leave the stored settings unchanged. Stored values are read back through the advert and
 * payment helpers at the end of the class.
 */
package org.cyberix.portal.admin;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.core.property.values.SberbankEnvironment;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A portal's advert settings (platforms and Volga) and its payment gateway.
 */
class AdvertAndPaymentsTest extends PortalSectionTest {

    @Test
    void operatorSetsTheAdvertPlatformAndVolga() throws Exception {
        assertTrue(screen("portalAdvertising").contains("<option value=\"WIFIFIX\""));

        // The URL is sent with spaces around it, and the stored value has none, so the action
        // trims it before saving.
        JSONObject saved = async("change_advert_settings", "enabled", "on", "platform", "HOTWIFI",
                "platform.url", " https://ads.example.com/hotwifi ", "platform.clientId", "client-1",
                "volga.enabled", "on", "volga.location", "moscow-centre");
        // The reply must carry nothing but the success flag.
        assertEquals("{\"success\":true}", saved.toString());
        Values advert = advert();
        assertEquals(AdvertisingPlatform.HOTWIFI, advert.get(AdvertProperties.PLATFORM));
        assertEquals("https://ads.example.com/hotwifi", advert.get(AdvertProperties.PLATFORM_PARAMS).getString("url"));
        assertEquals("moscow-centre", advert.get(AdvertProperties.VOLGA_LOCATION));
        assertPortalCacheCleared("PropertiesDao");
        String page = screen("portalAdvertising");
        assertTrue(page.contains("value=\"client-1\""), "the screen shows the stored parameters");
        assertTrue(page.contains("<input type=\"checkbox\" name=\"volga.enabled\" checked>"));

        // Choosing NONE while adverts are enabled is refused with a single error, not with field
        // errors.
        assertEquals("Choose the advertising platform",
                async("change_advert_settings", "enabled", "on", "platform", "NONE").getString("error"));
        // A URL without an http or https scheme is reported under errorFields, keyed by the form
        // field name. The next assertion shows that the earlier platform stays stored.
        JSONObject invalid = async("change_advert_settings", "enabled", "on", "platform", "WIFIFIX", "platform.url", "ads");
        assertFalse(invalid.getBoolean("success"));
        assertEquals("The address must be an http or https URL",
                invalid.getJSONObject("errorFields").getString("platform.url"));
        assertEquals(AdvertisingPlatform.HOTWIFI, advert().get(AdvertProperties.PLATFORM), "the platform is kept");
        // A location of only spaces counts as empty, in line with the trimming above, and the
        // stored location is kept.
        assertEquals("The Volga location must not be empty",
                async("change_advert_settings", "volga.enabled", "on", "volga.location", " ").getString("error"));
        assertEquals("moscow-centre", advert().get(AdvertProperties.VOLGA_LOCATION));
    }

    @Test
    void operatorChoosesThePaymentGateway() throws Exception {
        assertTrue(screen("portalPayments").contains("<option value=\"SBERBANK\""));

        // The gateway comes from gateway-select, and each gateway's fields carry its prefix. The
        // environment text TEST is stored as the enum constant.
        assertEquals("{\"success\":true}", async("change_portal_payment_settings", "gateway-select", "SBERBANK",
                "sberbank.username", "merchant", "sberbank.password", "secret", "sberbank.environment", "TEST").toString());
        Values payment = payment();
        assertEquals(PaymentGateway.SBERBANK, payment.get(PaymentGatewayProperties.GATEWAY));
        assertEquals(SberbankEnvironment.TEST, payment.get(PaymentGatewayProperties.SBERBANK_ENVIRONMENT));
        assertEquals("merchant", payment.get(PaymentGatewayProperties.SBERBANK_USERNAME));
        assertPortalCacheCleared("PropertiesDao");
        assertTrue(screen("portalPayments").contains("<option value=\"SBERBANK\" selected>"));

        // Switching the gateway replaces the earlier choice. The timeout arrives as form text and
        // is stored as the number 30.
        assertTrue(async("change_portal_payment_settings", "gateway-select", "ROSTELECOM", "rostelecom.svc.type.id", "7",
                "rostelecom.svc.num", "42", "rostelecom.status.timeout", "30").getBoolean("success"));
        assertEquals(PaymentGateway.ROSTELECOM, payment().get(PaymentGatewayProperties.GATEWAY));
        assertEquals(30, payment().get(PaymentGatewayProperties.ROSTELECOM_GET_STATUS_TIMEOUT));

        // UNSELECTED is accepted and stored like any other gateway.
        assertTrue(async("change_portal_payment_settings", "gateway-select", "UNSELECTED").getBoolean("success"));
        assertEquals(PaymentGateway.UNSELECTED, payment().get(PaymentGatewayProperties.GATEWAY));
    }

    @Test
    void paymentSettingsAreCheckedBeforeTheyAreSaved() throws Exception {
        // A 51-character username and an empty password both fail, and both field errors come back
        // in one reply.
        JSONObject sberbank = async("change_portal_payment_settings", "gateway-select", "SBERBANK",
                "sberbank.username", "m".repeat(51), "sberbank.password", "", "sberbank.environment", "TEST");
        assertEquals("From 1 to 50 characters", sberbank.getJSONObject("errorFields").getString("sberbank.username"));
        assertTrue(sberbank.getJSONObject("errorFields").has("sberbank.password"));
        JSONObject rostelecom = async("change_portal_payment_settings", "gateway-select", "ROSTELECOM");
        assertEquals("The field must not be empty",
                rostelecom.getJSONObject("errorFields").getString("rostelecom.svc.num"));
        // Only the gateway is sent, so each of the three fields the valid request above filled
        // gets its own error.
        assertEquals(3, rostelecom.getJSONObject("errorFields").length());
        // A plain post is used here so that the HTTP status can be checked. A gateway value the
        // action does not accept ends in 400.
        assertEquals(400, post("async", screenPath("portalPayments"), "action", "change_portal_payment_settings",
                "gateway-select", "CASH").statusCode());
    }

    /**
     * Reads the advert settings straight from the database, looking the test portal up by name on
     * each call so every read sees the latest save.
     */
    private Values advert() {
        return database.getProperties().getProperties(Module.ADVERT, database.getPortals().findByName(PORTAL).getId());
    }

    private Values payment() {
        return database.getProperties().getProperties(Module.PAYMENT_GATEWAY,
                database.getPortals().findByName(PORTAL).getId());
    }
}
