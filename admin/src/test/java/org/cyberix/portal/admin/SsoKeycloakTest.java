/*
 * Runs the inherited SSO sign-in and sign-out test with provider keycloak and local login off, and
 * checks that the local login page answers with error 403.
 */
package org.cyberix.portal.admin;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** SSO of Keycloak, with no local login allowed. */
@TestPropertySource(properties = {"sso.provider=keycloak", "sso.local_login_allowed=false"})
class SsoKeycloakTest extends SsoLoginTest {

    @Test
    void localLoginIsRefused() throws Exception {
        assertTrue(browser().get("local_auth").body().contains("Error 403"));
    }
}
