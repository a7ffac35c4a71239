/*
 * Tests change_config_settings from start to finish. Each test creates its own portal and posts a
 * form that form() builds by overriding the valid FORM. It then checks the JSON answer, the next
 * call the running portal received, and the VP_CONFIG values read back from the database. Each
 * save that reaches the database is expected to produce exactly one PropertiesDao cache clear
 * before the next action, because nextCall() takes calls in arrival order and a leftover call
 * would be read by the next assertion.
 */
package org.cyberix.portal.admin;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.cyberix.portal.admin.RunningPortal.cacheCleared;
import static org.cyberix.portal.admin.RunningPortal.nextCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The portal settings screen (vpSettingsManage) and its action change_config_settings: every
 * section with its checks, each saved only with its write right ("operator" writes the main
 * settings and pages only, "manager" only reads them).
 */
class PortalSettingsTest extends PortalJobsTest {

    /** The screen's form with every section valid, as its script sends it. */
    private static final String[] FORM = {
            "locale.default", "ru", "wifi.password.length", "6", "passwordType", "ClearText",
            "password.numbers.enabled", "on", "openTimeoutDays", "0", "openTimeoutHours", "1", "openTimeoutMinutes", "0",
            "macStoreDays", "30", "macStoreHours", "0", "macStoreMinutes", "0", "ageConfirmValue", "18",
            "userAgreementPosition", "center", "success.autoclick.timeout", "30", "email.security.domains", "",
            "registration.enabled", "on", "login.enabled", "on", "auth.method.demo", "on",
            "notification.sms.outbound", "on", "outbound.call.timeout", "30",
            "country.code.default", "Russia/7", "country.code.preferred", "[]", "sms.email.seconds.between.attempts", "60",
            "captcha.length", "6", "sms.attempts.max", "10", "sms.ban.seconds", "86400",
            "welcome.enabled", "on", "cookie.enabled", "on", "schedule.main", ""};

    @Test
    void superuserSavesEverySectionAndTheRunningPortalRereadsTheSettings() throws Exception {
        Portal portal = portal("test-settings", "city.region.root");
        Operator admin = signIn("admin");

        JSONObject answer = admin.action("test-settings", form("wifi.password.length", "8", "openTimeoutDays", "1",
                "openTimeoutHours", "2", "country.code.preferred", "[\"7\",\"375\"]",
                "sms.email.seconds.between.attempts", "90", "captcha", "on", "captcha.length", "4",
                "page1", "about", "page2", "rules"));
        assertTrue(answer.getBoolean("success"), answer.toString());
        // Without this PropertiesDao clear, carrying the stored service token, the running portal
        // would keep serving the old settings from its cache.
        assertEquals(cacheCleared("PropertiesDao"), nextCall());
        Values saved = settings(Module.VP_CONFIG, portal);
        assertEquals(8, saved.get(ConfigProperties.PASSWORD_LENGTH));
        assertEquals(Duration.ofHours(26), saved.get(ConfigProperties.OPEN_TIMEOUT));
        // The preferred codes are compared through toString, so the saved value must print as the
        // same JSON array text that was posted.
        assertEquals("[\"7\",\"375\"]", saved.get(ConfigProperties.PREFERRED_COUNTRY_CODES).toString());
        assertEquals(90, saved.get(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD));
        assertEquals(4, saved.get(ConfigProperties.CAPTCHA_LENGTH));
        assertEquals(List.of("about", "rules"), saved.get(ConfigProperties.REDIRECT_PAGES));

        // Reopening the screen shows that it renders the saved values. The exact input markup is
        // asserted, so any change to the screen's HTML breaks these checks.
        String screen = admin.screen("test-settings", "portalSettings");
        assertTrue(screen.contains("<input name=\"wifi.password.length\" value=\"8\">"), screen);
        assertTrue(screen.contains("<input name=\"openTimeoutHours\" value=\"2\" size=\"2\">"));
        assertTrue(screen.contains("<input type=\"checkbox\" name=\"captcha\" checked>"));
        assertTrue(screen.contains("<input name=\"page2\" value=\"rules\">"));
    }

    @Test
    void wrongFieldsAreReportedWhileTheValidOnesAreSavedAndSomeRefuseTheWholeForm() throws Exception {
        Portal portal = portal("test-settings-wrong", "city.region.root");
        Values before = settings(Module.VP_CONFIG, portal);
        Operator admin = signIn("admin");

        // Almost every value here is out of range or malformed. MAC store days is set to 0 with 0
        // hours and 0 minutes, page1 and page2 are both "a", and page3 contains a space. A null
        // for password.numbers.enabled drops that checkbox from the form, as an unticked box is
        // never posted. Only locale "en" is a valid change.
        JSONObject answer = admin.action("test-settings-wrong", form("locale.default", "en", "wifi.password.length", "31",
                "openTimeoutHours", "24", "macStoreDays", "0", "ageConfirmValue", "0", "password.numbers.enabled", null,
                "email.security.domains", "example.com, bad domain", "sms.email.seconds.between.attempts", "4",
                "captcha", "on", "captcha.length", "9", "sms.restrict", "on", "sms.attempts.max", "1",
                "sms.ban.seconds", "29", "page1", "a", "page2", "a", "page3", "b c"));
        assertFalse(answer.getBoolean("success"));
        JSONObject errors = answer.getJSONObject("errorFields");
        // Error keys are the server's names rather than the form's: macStoreDays is reported as
        // mac.store.period, email.security.domains as emailSecurityDomains, and the dropped
        // numbers checkbox as passwordLettersEnabled. page2 has no error of its own; the clash is
        // reported on page1.
        assertEquals(Set.of("wifi.password.length", "openTimeoutHours", "mac.store.period", "ageConfirmValue",
                "passwordLettersEnabled", "emailSecurityDomains", "sms.email.seconds.between.attempts", "captcha.length",
                "sms.attempts.max", "sms.ban.seconds", "page1", "page3"), errors.keySet());
        assertEquals("Page 1: the name is already used by another page", errors.getString("page1"));
        // The expected text has two spaces, because the value after the comma is " bad domain"
        // with its leading space.
        assertEquals("Wrong e-mail domain:  bad domain", errors.getString("emailSecurityDomains"));
        // The answer reports failure, yet the valid fields were still stored, so a cache clear
        // still follows.
        assertEquals(cacheCleared("PropertiesDao"), nextCall());
        Values saved = settings(Module.VP_CONFIG, portal);
        // The language and the first page "a" are saved. The invalid password length and MAC
        // period keep the values read before the post.
        assertEquals(PortalLanguage.ENGLISH, saved.get(ConfigProperties.DEFAULT_LANGUAGE));
        assertEquals(List.of("a"), saved.get(ConfigProperties.REDIRECT_PAGES));
        assertEquals(before.get(ConfigProperties.PASSWORD_LENGTH), saved.get(ConfigProperties.PASSWORD_LENGTH));
        assertEquals(before.get(ConfigProperties.MAC_PERIOD), saved.get(ConfigProperties.MAC_PERIOD));

        // These checks refuse the whole form with a "warning" instead of errorFields. The cases
        // are: both operation modes off, both confirmation ways off, and an outbound call timeout
        // of 301, one over the 300 limit. No cache clear is expected after them.
        assertEquals("Choose at least one operation mode: registration, login, PMS login, ESIA, Alfa ID or Sber ID",
                admin.action("test-settings-wrong", form("registration.enabled", null, "login.enabled", null))
                        .getString("warning"));
        assertEquals("Choose at least one way to confirm the connection", admin.action("test-settings-wrong",
                form("auth.method.demo", null, "notification.sms.outbound", null)).getString("warning"));
        assertEquals("The timeout must be from 10 to 300 seconds", admin.action("test-settings-wrong",
                form("notification.call.outbound", "on", "outbound.call.timeout", "301")).getString("warning"));
    }

    @Test
    void eachSectionIsSavedOnlyWithItsWriteRight() throws Exception {
        Portal portal = portal("test-settings-rights", "city.region.root");
        Values before = settings(Module.VP_CONFIG, portal);

        // "operator" changes four sections, and the answer is still success.
        JSONObject answer = signIn("operator").action("test-settings-rights", form("wifi.password.length", "9",
                "sms.email.seconds.between.attempts", "120", "captcha", "on", "page1", "help"));
        assertTrue(answer.getBoolean("success"), answer.toString());
        assertEquals(cacheCleared("PropertiesDao"), nextCall());
        // Only the password length and the pages sections are written. The SMS period and the
        // captcha flag stay at their earlier values without any error being reported.
        Values saved = settings(Module.VP_CONFIG, portal);
        assertEquals(9, saved.get(ConfigProperties.PASSWORD_LENGTH));
        assertEquals(List.of("help"), saved.get(ConfigProperties.REDIRECT_PAGES));
        assertEquals(before.get(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD), saved.get(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD));
        assertEquals(before.get(ConfigProperties.CAPTCHA_ENABLED), saved.get(ConfigProperties.CAPTCHA_ENABLED));

        // "manager" is refused with "error" rather than "warning". The length stays at the 9 that
        // operator saved.
        JSONObject refused = signIn("manager").action("test-settings-rights", form("wifi.password.length", "10"));
        assertEquals("You have no rights to change the settings of this portal", refused.getString("error"));
        assertEquals(9, settings(Module.VP_CONFIG, portal).get(ConfigProperties.PASSWORD_LENGTH));
    }

    /** The action with the form, the given fields changed (a null value leaves the field out). */
    private static String[] form(String... changes) {
        // LinkedHashMap keeps FORM's field order. A change to an existing name replaces its value
        // in place, while a new name such as "captcha" or "page1" is appended at the end.
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < FORM.length; i += 2) {
            fields.put(FORM[i], FORM[i + 1]);
        }
        for (int i = 0; i < changes.length; i += 2) {
            fields.put(changes[i], changes[i + 1]);
        }
        // The action pair comes first. Pairs whose value is null are skipped, so form("captcha",
        // "on") yields every FORM pair plus captcha=on, and form("login.enabled", null) omits
        // login.enabled entirely.
        List<String> result = new ArrayList<>(List.of("action", "change_config_settings"));
        fields.forEach((name, value) -> {
            if (value != null) {
                result.add(name);
                result.add(value);
            }
        });
        return result.toArray(new String[0]);
    }
}
