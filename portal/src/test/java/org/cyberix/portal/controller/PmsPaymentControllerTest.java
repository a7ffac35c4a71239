/*
 * Checks that a guest signed in with a room login pays the chosen tariff through the PMS charge
 * page rather than a card gateway. The charge page refuses while the charge client declines and,
 * once charges are accepted, redirects to the success page with the authorize action. The TED
 * settings are saved before the pool is reconfigured, and PMS login is turned on before the guest
 * signs in, because each later step relies on the earlier one.
 */
package org.cyberix.portal.controller;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.objectpool.ted.TedPool;
import org.cyberix.softwlc.ted.client.TedCharges;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * A hotel guest signed in through the PMS (the TED stand-in) pays the tariff on the room bill.
 */
class PmsPaymentControllerTest extends GuestFlowTest {

    @Autowired
    private TedPool tedPool;

    @Test
    void tariffIsChargedToTheRoom() {
        configure(settings(Module.TED).set(TedProperties.ENABLED, true).set(TedProperties.API_URL, "http://localhost/ted"));
        // The pool reads the TED settings only when reconfigured, so this must follow the
        // configure call above.
        tedPool.reconfigure();
        configure(settings(Module.VP_CONFIG).set(ConfigProperties.PMS_LOGIN_ENABLED, true));
        linkTariffs("premium-1d");
        Guest guest = new Guest("a8:5b:78:12:00:31", "not-auth");
        guest.get("/index");
        assertThat(guest.post("/pmsAuthentication", Map.of("login", "Ivanov", "password", "101")).getBody())
                .contains("\"success\":true");
        // Choosing a priced tariff is what makes the payment page send this guest on to the PMS
        // charge page.
        guest.get("/use-tariff?tariff_code=premium-1d");
        assertThat(guest.get("/payment").getHeaders().getLocation()).hasPath("/cyberix_portal/pms");

        ResponseEntity<String> declined = guest.get("/pms");
        assertThat(declined.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
        assertThat(declined.getBody()).contains("Error 500 (INTERNAL_SERVER_ERROR)");

        // Accepting charges is switched off again in finally, so that a failed assertion does not
        // leave later tests with accepted charges.
        TedCharges.accept(true);
        try {
            assertThat(guest.get("/pms").getHeaders().getLocation())
                    .hasPath("/cyberix_portal/success").hasParameter("action", "authorize");
        } finally {
            TedCharges.accept(false);
        }
    }
}
