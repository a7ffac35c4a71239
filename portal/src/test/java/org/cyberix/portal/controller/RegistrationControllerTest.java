/*
 * Drives the register endpoint as a guest would, for SMS, e-mail, call and demo codes, then
 * follows the redirect to the code page, polls the delivery status and logs in with the code. Each
 * code is read from the last message recorded for the normalized login, so the test follows the
 * same path the guest takes. The remaining tests check the captcha kept in the session, the form
 * checks and the order in which their errors come, the spacing of SMS codes to one MAC, and the
 * white list. The register helper fills the usual SMS form so each check adds only its own fields.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.captcha.CaptchaUtils;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Registration by code for each way, with the code page, the delivery status poll and the login
 * with the code; the captcha and the checks of the registration.
 */
class RegistrationControllerTest extends GuestFlowTest {

    @Test
    void codeBySmsSignsTheGuestIn() throws Exception {
        Guest guest = guest();
        // The number is typed with a space and a dash and the prefix with a plus; the redirect
        // shows them joined as 79120000001, digits only.
        String redirect = guest.json("/register", "authType", "outbound_sms", "login", "912 000-00-01",
                "phonePrefix", "+7", "country", "Russia").getString("redirect");
        assertThat(redirect).startsWith("/cyberix_portal/login?login=79120000001&")
                .contains("checkStatusUrl=get-sms-status", "authType=outbound_sms", "smsEmailAttemptsPeriod=60");
        // The code is the last space-separated word of the SMS text.
        String code = StringUtils.substringAfterLast(lastSent("79120000001").getString("text"), " ");

        assertThat(guest.get(redirect).getBody())
                .contains("The code is being sent to 79120000001", "name=\"login\" value=\"79120000001\"", "data-status-url=\"get-sms-status\"");
        // Sending result state "1" goes with the sent message shown to the guest.
        assertThat(guest.json("/get-sms-status?login=79120000001").toMap())
                .containsEntry("sendingResultState", "1").containsEntry("sendingResult", "The SMS with the code was sent to +79120000001");
        // After a successful login the guest is sent on to the poll step.
        assertThat(guest.json("/authentication", "login", "79120000001", "password", code).toMap())
                .containsEntry("success", true).containsEntry("redirect", "poll");
        assertThat(mercury.retrieveUser("79120000001", "city.region.root")).isNotNull();
    }

    @Test
    void codeByEmailSignsTheGuestIn() throws Exception {
        Guest guest = guest();
        // A portal without a subject of its own sends the default one
        String subject = database.getMessages().getMessage(portal.getId(), PortalLanguage.ENGLISH, MessageName.EMAIL_THEME_TEMPLATE);
        // An empty subject makes the portal fall back to the default one, checked below as "Wi-Fi
        // access"; the stored subject is put back in finally.
        database.getMessages().setMessage(portal.getId(), PortalLanguage.ENGLISH, MessageName.EMAIL_THEME_TEMPLATE, "");
        try {
            String redirect = guest.json("/register", "authType", "outbound_email", "login", "guest9@example.com")
                    .getString("redirect");
            assertThat(redirect).contains("checkStatusUrl=get-email-status");
            assertThat(guest.json("/get-email-status?login=guest9@example.com").getString("sendingResultState")).isEqualTo("1");
            assertThat(lastSent("guest9@example.com").getString("subject")).isEqualTo("Wi-Fi access");
        } finally {
            database.getMessages().setMessage(portal.getId(), PortalLanguage.ENGLISH, MessageName.EMAIL_THEME_TEMPLATE, subject);
        }
        // The last message for this address is still the one sent above, so its code is read after
        // the subject is restored.
        String code = StringUtils.substringAfterLast(lastSent("guest9@example.com").getString("text"), " ");

        assertThat(guest.json("/authentication", "login", "guest9@example.com", "password", code).getBoolean("success")).isTrue();
    }

    @Test
    void codeByCallIsTheEndOfTheCallingNumber() throws Exception {
        Guest guest = guest();
        // The prefix is given as plain 7, without a plus, and still yields the login 79120000002.
        String redirect = guest.json("/register", "authType", "outbound_call", "login", "9120000002", "phonePrefix", "7")
                .getString("redirect");
        assertThat(redirect).contains("checkStatusUrl=get-call-status");
        // For a call the code is the last four digits of the calling number, not a text.
        String code = StringUtils.right(lastSent("79120000002").getString("callingNumber"), 4);

        // The call went through: no failure to show.
        assertThat(guest.json("/get-call-status?login=79120000002").toMap()).isEmpty();
        assertThat(guest.json("/authentication", "login", "79120000002", "password", code).getBoolean("success")).isTrue();
    }

    @Test
    void demoShowsThePasswordOnTheCodePage() {
        Guest guest = guest();
        String redirect = guest.json("/register", "authType", "demo", "login", "9120000003", "phonePrefix", "7")
                .getString("redirect");
        // The demo password is read from the redirect's query, between "password=" and the next
        // "&".
        String password = StringUtils.substringBetween(redirect, "password=", "&");

        assertThat(guest.get(redirect).getBody()).contains("Demo password: " + password, "value=\"" + password + "\"");
        assertThat(guest.json("/authentication", "login", "79120000003", "password", password).getBoolean("success")).isTrue();
    }

    @Test
    void captchaImageKeepsItsAnswerInTheSession() {
        configure(Module.VP_CONFIG, ConfigProperties.CAPTCHA_ENABLED, true);
        Guest guest = guest();

        ResponseEntity<String> image = guest.get("/captcha");
        assertThat(image.getHeaders().getContentType()).isEqualTo(MediaType.IMAGE_JPEG);
        // The image request stores its six-character answer in the session; the test reads it from
        // there to answer correctly.
        String answer = (String) guest.sessionAttribute(CaptchaUtils.CAPTCHA_KEY);
        assertThat(answer).hasSize(6);

        // A wrong answer is refused with needCaptcha set, so the page asks for the captcha again.
        assertThat(register(guest, "9120000004", "captcha", "wrong").toMap())
                .containsEntry("needCaptcha", true).containsEntry("error", "The captcha is wrong");
        assertThat(register(guest, "9120000004", "captcha", answer).getBoolean("success")).isTrue();
    }

    @Test
    void registrationChecksWhatTheGuestEntered() {
        Guest guest = guest();
        assertThat(register(guest, "").getString("error")).isEqualTo("Enter the phone number");
        assertThat(register(guest, "912-ABC").getString("error")).isEqualTo("The phone number may contain digits only");

        // With advertising, age confirmation and the name and e-mail fields all required, the
        // errors below come one at a time in this order: advertising, age, name, e-mail.
        configure(Module.VP_CONFIG, ConfigProperties.ALLOW_ADVERTISING, true);
        configure(Module.VP_CONFIG, ConfigProperties.ADVERTISING_REQUIRED, true);
        configure(Module.VP_CONFIG, ConfigProperties.AGE_CONFIRMATION_ENABLED, true);
        configure(Module.VP_CONFIG, ConfigProperties.AGE_CONFIRMATION_REQUIRED, true);
        configure(Module.VP_CONFIG, ConfigProperties.ADDITIONAL_AUTH_PARAMS, true);
        configure(Module.VP_CONFIG, ConfigProperties.AUTH_PARAM_NAME, true);
        configure(Module.VP_CONFIG, ConfigProperties.AUTH_PARAM_EMAIL, true);
        assertThat(register(guest, "9120000005").getString("error")).isEqualTo("Please agree to receive advertising");
        assertThat(register(guest, "9120000005", "allowAdvertising", "on").getString("error"))
                .isEqualTo("Please confirm your age");
        assertThat(register(guest, "9120000005", "allowAdvertising", "on", "ageConfirmed", "on",
                "clientName", "R2-D2", "clientEmail", "").getString("error")).isEqualTo("The name is invalid");
        assertThat(register(guest, "9120000005", "allowAdvertising", "on", "ageConfirmed", "on",
                "clientName", "Anna", "clientEmail", "anna@").getString("error")).isEqualTo("The e-mail address is invalid");
        // Leaving out clientEmail still succeeds, while the malformed "anna@" above is refused.
        assertThat(register(guest, "9120000005", "allowAdvertising", "on", "ageConfirmed", "on",
                "clientName", "Anna").getBoolean("success")).isTrue();
    }

    @Test
    void smsCodesToOneMacAreSpacedOut() {
        Guest guest = guest();
        assertThat(register(guest, "9120000006").getBoolean("success")).isTrue();
        // A second code asked for at once for the same MAC is refused with the time left to wait,
        // shown from "00:".
        assertThat(register(guest, "9120000006").getString("error")).startsWith("You can get a new code in 00:");
    }

    @Test
    void phoneOutsideTheWhiteListGoesToTheAuthErrorPage() {
        // With this list set, 9120000007 is sent to the auth error page for the white list, while
        // 9000000007 goes on to the code page.
        configure(Module.ACCESS_LIST, AccessListProperties.DEF_LIST_PARAMS,
                new JSONObject().put("name", "local-operators").put("domain", "root"));

        assertThat(register(guest(), "9120000007").getString("redirect"))
                .isEqualTo("/cyberix_portal/auth-error?identity=def&type=white");
        assertThat(register(guest(), "9000000007").getString("redirect")).startsWith("/cyberix_portal/login?");
    }

    /** Asks for a code by SMS for the phone +7..., with the other fields given. */
    private static JSONObject register(Guest guest, String phone, String... fields) {
        // The fixed SMS fields come first and the caller's pairs follow; register(guest,
        // "9120000006") sends only these eight values.
        String[] form = {"authType", "outbound_sms", "login", phone, "phonePrefix", "7", "country", "Russia"};
        String[] all = new String[form.length + fields.length];
        System.arraycopy(form, 0, all, 0, form.length);
        // The extra fields are copied after the form, so all holds form.length plus fields.length
        // values in name, value order.
        System.arraycopy(fields, 0, all, form.length, fields.length);
        return guest.json("/register", all);
    }
}
