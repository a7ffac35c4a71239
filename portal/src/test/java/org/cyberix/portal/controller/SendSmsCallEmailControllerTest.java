/*
 * Checks that asking for the code again sends a new message carrying the same code, through both
 * /send-sms-call-email and the older /send-sms-call, and that a resend with no registration behind
 * it is refused. The guest registers with a national number and a separate prefix, then resends
 * with the full number and an empty prefix, and both forms must resolve to the login 79120000021.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Sending the code again, and its older route /send-sms-call.
 */
class SendSmsCallEmailControllerTest extends GuestFlowTest {

    @Test
    void resendSendsTheSameCodeAgain() throws Exception {
        // The period is set to 0 so that the resends below are not held back, and the second
        // redirect carries this value back as smsEmailAttemptsPeriod=0.
        configure(Module.VP_CONFIG, ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD, 0);
        Guest guest = guest();
        guest.json("/register", "authType", "outbound_sms", "login", "9120000021", "phonePrefix", "7");
        JSONObject sent = lastSent("79120000021");

        // As the code page sends it: the login with its country code, no prefix.
        assertThat(guest.json("/send-sms-call-email", "authType", "outbound_sms", "login", "+79120000021",
                "phonePrefix", "", "country", "Russia").getString("redirect"))
                .startsWith("/cyberix_portal/login?login=79120000021&").contains("checkStatusUrl=get-sms-status");
        JSONObject resent = lastSent("79120000021");
        // A larger id shows that a new message went out rather than the old one being found again;
        // equal text shows that the code did not change.
        assertThat(resent.getInt("id")).isGreaterThan(sent.getInt("id"));
        assertThat(resent.getString("text")).isEqualTo(sent.getString("text"));

        assertThat(guest.json("/send-sms-call", "authType", "outbound_sms", "login", "+79120000021",
                "phonePrefix", "", "country", "Russia").getString("redirect"))
                .startsWith("/cyberix_portal/login?login=79120000021&").contains("smsEmailAttemptsPeriod=0");
    }

    @Test
    void resendWithoutARegistrationAsksToRegisterAgain() {
        // No /register came first for this number, so there is no code to resend.
        assertThat(guest().json("/send-sms-call-email", "authType", "outbound_sms", "login", "+79120000022",
                "phonePrefix", "").getString("error")).isEqualTo("Please register again");
    }
}
