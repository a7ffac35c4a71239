/*
 * Tests the language and appearance actions on per-test portals. Each test posts an action, checks
 * the JSON answer and the cache-clear call the running portal received next, then reads the values
 * back through the database's messages, properties or portal resources and often through the
 * rendered screen. Message settings clear every cache, while labels clear only MessagesDao. Rights
 * are checked by repeating an action as "operator" and expecting a warning. The templated SMS test
 * switches a global NGW flag and restores it in finally, so later tests see it off.
 */
package org.cyberix.portal.admin;

import java.util.Map;
import java.util.Set;

import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.cyberix.portal.admin.RunningPortal.cacheCleared;
import static org.cyberix.portal.admin.RunningPortal.nextCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The languages screen (vpLanguageSettingsManage) with its texts, addresses and SMS templates of the
 * notification gateway stand-in, and the appearance screen (vpStyleManage) with the start page's
 * labels, the phone placeholder and the promo banner timeouts. "operator" may not change either.
 */
class PortalTextsAndStyleTest extends PortalJobsTest {

    /**
     * This warning is shared by both language-screen actions: change_message_settings and
     * get_sms_template.
     */
    private static final String NO_RIGHTS = "You have no rights to save these settings";

    @Test
    void messageSettingsSaveTextsAddressesAndLanguagesAndTheRunningPortalRereadsAll() throws Exception {
        Portal portal = portal("test-lang", "city.region.root");
        Operator admin = signIn("admin");
        // The menu value carries an extra lang=en parameter, so the screen opens with English as
        // its hidden language field.
        assertTrue(admin.screen("test-lang", "languageSettings&lang=en").contains("<input type=\"hidden\" name=\"language\" value=\"en\">"));

        // texts() puts the password argument into both the SMS and the e-mail text, and wraps the
        // redirect argument as the default of the redirect-url-data JSON.
        JSONObject answer = admin.action("test-lang", texts("Code %password%", "http://example.com/welcome", "http://example.com/promo"));
        assertTrue(answer.getBoolean("success"), answer.toString());
        // A clear without a cache name clears all caches, since this action writes messages,
        // language properties and resources together.
        assertEquals(cacheCleared(null), nextCall());
        Map<MessageName, String> messages = database.getMessages().getAllMessages(portal.getId(), PortalLanguage.ENGLISH);
        assertEquals("Guest Wi-Fi", messages.get(MessageName.TITLE));
        assertEquals("Code %password%", messages.get(MessageName.SMS_TEMPLATE));
        // Set.copyOf makes the comparison ignore the order in which the enabled languages are
        // stored.
        assertEquals(Set.of(PortalLanguage.RUSSIAN, PortalLanguage.ENGLISH, PortalLanguage.KAZAKH),
                Set.copyOf(settings(Module.LANGUAGES, portal).get(LangProperties.ENABLED_SET)));
        assertEquals("http://example.com/welcome", redirect(portal));
        String screen = admin.screen("test-lang", "languageSettings&lang=en");
        assertTrue(screen.contains("<input name=\"redirect-url-banner-promo\" value=\"http://example.com/promo\">"), screen);
        assertTrue(screen.contains("<input type=\"checkbox\" name=\"kk\" checked>"));

        // "Code" lacks %password%, so both the sms and the e-mail ("Your Code") texts fail. The
        // relative "welcome" and "promo" are refused as addresses.
        JSONObject wrong = admin.action("test-lang", texts("Code", "welcome", "promo"));
        assertEquals(Set.of("email", "sms", "redirect", "redirect-url-banner-promo"), wrong.getJSONObject("errorFields").keySet());
        assertEquals("The SMS text must hold the password placeholder", wrong.getJSONObject("errorFields").getString("sms"));
        // The refused post still causes a full cache clear. The stored redirect keeps the earlier
        // valid address.
        assertEquals(cacheCleared(null), nextCall());
        assertEquals("http://example.com/welcome", redirect(portal));
        // The operator's post is valid, yet it is refused with the warning, so the refusal comes
        // from rights and not from content.
        assertEquals(NO_RIGHTS, signIn("operator").action("test-lang", texts("Code %password%", "http://example.com", ""))
                .getString("warning"));
    }

    @Test
    void templatedSmsTakesAGatewayTemplateWithThePortalsValuesOfItsVariables() throws Exception {
        portal("test-sms", "city.region.root");
        // The NGW flag is stored without a portal. The finally block switches it back even when an
        // assertion fails.
        store(Module.NGW, null, NgwProperties.TEMPLATED_SMS_SENDING, true);
        try {
            Operator admin = signIn("admin");
            assertTrue(admin.screen("test-sms", "languageSettings&lang=en")
                    .contains("<option value=\"2\" >en - 2 - Password for the network {ssid}: {password}</option>"));
            // Template 2 needs a value for its {ssid} variable, which the variable-ssid field
            // gives.
            JSONObject saved = admin.action("test-sms", "action", "change_message_settings", "language", "en",
                    "title", "Wi-Fi", "email", "%password%", "templateId", "2", "variable-ssid", "Lobby Wi-Fi",
                    "redirect-url-data", "{\"default\":\"http://example.com\",\"by-schedule\":[]}", "en", "on");
            assertTrue(saved.getBoolean("success"), saved.toString());
            assertEquals(cacheCleared(null), nextCall());

            JSONObject template = admin.action("test-sms", "action", "get_sms_template", "lang", "en", "templateId", "2");
            assertEquals("Password for the network {ssid}: {password}", template.getString("messageText"));
            // Each template variable maps to its value: {password} to the portal's %password%
            // placeholder and {ssid} to the value saved above.
            assertEquals("[{\"password\":\"%password%\"},{\"ssid\":\"Lobby Wi-Fi\"}]", template.getJSONArray("variables").toString());
            // An unknown template id gives an empty object. A non-numeric id gives an error
            // instead.
            assertTrue(admin.action("test-sms", "action", "get_sms_template", "lang", "en", "templateId", "99").isEmpty());
            assertEquals("Can't get template variables", admin.action("test-sms", "action", "get_sms_template",
                    "lang", "en", "templateId", "x").getString("error"));
            // Even reading a template needs the language-settings right.
            assertEquals(NO_RIGHTS, signIn("operator").action("test-sms", "action", "get_sms_template",
                    "lang", "en", "templateId", "2").getString("warning"));
        } finally {
            store(Module.NGW, null, NgwProperties.TEMPLATED_SMS_SENDING, false);
        }
    }

    @Test
    void styleScreenShowsThePortalsAppearanceAndTheSuperuserReachesTheDefaultPortal() throws Exception {
        // The superuser opens the shared "default" portal without creating one.
        String screen = signIn("admin").screen("default", "portalStyle");

        assertTrue(screen.contains("phone-confirm email-confirm auth-form-title pms-auth-form-title data-sharing-description"), screen);
        // &#034; is the escaped double quote, because the screen embeds its JSON data inside HTML
        // attributes.
        assertTrue(screen.contains("&#034;common-style&#034;:["), "portal resources");
        assertTrue(screen.contains("&#034;logo&#034;:[{"), "resource links");
        assertTrue(screen.contains("&#034;showHeadIcons&#034;:true"), "common style");
        assertTrue(screen.contains("hasCustomCss=false (custom-styles-default.css)"));
        assertTrue(screen.contains("<input name=\"startPromoTimeout\" value=\""));
    }

    @Test
    void labelsAreThePortalsMessagesAndTheRunningPortalRereadsThem() throws Exception {
        Portal portal = portal("test-labels", "city.region.root");
        Operator admin = signIn("admin");

        JSONObject answer = admin.action("test-labels", "action", "change_labels", "language", "en",
                "indexAuthButtonLabel", "Sign in", "indexPmsAuthButtonLabel", "Hotel guest", "indexMobileIdButtonLabel",
                "Mobile ID", "indexRegisterButtonLabel", "Get a password", "indexPasswordFieldLabel", "Password",
                "indexPmsPasswordFieldLabel", "Room", "indexNameFieldLabel", "Phone", "indexPmsNameFieldLabel", "Surname",
                "adCheckboxTitle", "Send me offers");
        assertTrue(answer.getBoolean("success"), answer.toString());
        // Labels touch only messages, so only MessagesDao is cleared.
        assertEquals(cacheCleared("MessagesDao"), nextCall());
        Map<MessageName, String> messages = database.getMessages().getAllMessages(portal.getId(), PortalLanguage.ENGLISH);
        assertEquals("Sign in", messages.get(MessageName.INDEX_AUTHENTICATE_BUTTON));
        assertEquals("Send me offers", messages.get(MessageName.INDEX_ADVERTISING_APPROVAL));
        assertTrue(admin.screen("test-labels", "portalStyle&lang=en").contains("<input name=\"indexPmsNameFieldLabel\" value=\"Surname\">"));
    }

    @Test
    void phonePlaceholderIsSwitchedForThePortal() throws Exception {
        Portal portal = portal("test-placeholder", "city.region.root");
        Operator admin = signIn("admin");

        // Posting without indexPlaceholderPhoneEnable switches the placeholder off, as an absent
        // checkbox means false. The screen then shows the option unchecked, and posting "true"
        // turns it on again.
        assertTrue(admin.action("test-placeholder", "action", "change_phone_placeholder_enabled").getBoolean("success"));
        assertFalse(settings(Module.VP_CONFIG, portal).get(ConfigProperties.PLACEHOLDER_PHONE_ENABLED));
        assertTrue(admin.screen("test-placeholder", "portalStyle").contains("name=\"indexPlaceholderPhoneEnable\" value=\"true\" >"));
        admin.action("test-placeholder", "action", "change_phone_placeholder_enabled", "indexPlaceholderPhoneEnable", "true");
        assertTrue(settings(Module.VP_CONFIG, portal).get(ConfigProperties.PLACEHOLDER_PHONE_ENABLED));
    }

    @Test
    void promoBannerTimeoutsNeedTheAppearanceRight() throws Exception {
        Portal portal = portal("test-promo", "city.region.root");

        // An empty finalPromoTimeout is accepted, and the final timeout reads 10 afterwards while
        // the start timeout takes the posted 7.
        assertTrue(signIn("admin").action("test-promo", "action", "change_promo_banner_timout",
                "startPromoTimeout", "7", "finalPromoTimeout", "").getBoolean("success"));
        assertEquals(7, settings(Module.VP_CONFIG, portal).get(ConfigProperties.PROMO_START_TIMEOUT));
        assertEquals(10, settings(Module.VP_CONFIG, portal).get(ConfigProperties.PROMO_FINAL_TIMEOUT));
        // The operator's refusal leaves the start timeout at the superuser's 7.
        assertEquals("You have no rights to modify promo banners timeout", signIn("operator").action("test-promo",
                "action", "change_promo_banner_timout", "startPromoTimeout", "1").getString("warning"));
        assertEquals(7, settings(Module.VP_CONFIG, portal).get(ConfigProperties.PROMO_START_TIMEOUT));
    }

    /** The English texts of the languages screen with Russian, English and Kazakh on. */
    private static String[] texts(String password, String redirect, String promo) {
        // The ru, en and kk fields set to "on" enable those three languages. The empty banner and
        // internal addresses are sent as blanks.
        return new String[]{"action", "change_message_settings", "language", "en", "title", "Guest Wi-Fi",
                "descr", "Lobby", "email", "Your " + password, "theme", "Wi-Fi", "sms", password,
                "redirect-url-data", "{\"default\":\"" + redirect + "\",\"by-schedule\":[]}",
                "redirect-url-banner-bottom", "", "redirect-url-banner-promo", promo, "redirect-url-internal", "",
                "ru", "on", "en", "on", "kk", "on"};
    }

    private String redirect(Portal portal) {
        // The first English REDIRECT_URL resource of the portal holds the default redirect
        // address.
        return database.getPortalResources().get(new LinkKey(portal.getId(), LinkName.REDIRECT_URL, PortalLanguage.ENGLISH))
                .get(0).getContent().getText();
    }
}
