/*
 * Runs the inherited SSO test with provider rtk at version 2.0. It also checks that a callback
 * with a changed state is refused and uses the state up, and that the local login form works
 * beside SSO and has its own logout target.
 */
package org.cyberix.portal.admin;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.test.context.TestPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** SSO of the RTK, version 2.0, with the local login beside it. */
@TestPropertySource(properties = {"sso.provider=rtk", "sso.version=2.0"})
class SsoRtkVersion2Test extends SsoLoginTest {

    @Test
    void callbackWithAnotherStateIsRefusedAndTheStateServesOnce() throws Exception {
        useNbiServiceAccount();
        Browser browser = browser();
        // The sso entry redirects to the authorization address, and the provider's 302 then names
        // the callback, whose query carries the state.
        String callback = signIn(browser.get("sso").headers().firstValue("Location").orElseThrow(), "sso-admin")
                .headers().firstValue("Location").orElseThrow();

        // The query is cut from the first '?', and the state value is replaced up to the next '&'.
        // For example, ?code=c&state=s1 becomes ?code=c&state=forged.
        HttpResponse<String> forged = browser.get("sso" + callback.substring(callback.indexOf('?')).replaceFirst("state=[^&]*", "state=forged"));
        assertTrue(forged.body().contains("Error 401"), forged.body());
        // The untouched callback comes after the forged one and is expected to be refused too.
        HttpResponse<String> late = browser.get("sso" + callback.substring(callback.indexOf('?')));
        assertTrue(late.body().contains("Error 401"), "the state was used up by the forged callback");
        // Neither callback signed the browser in.
        assertEquals(302, browser.get("main.htm").statusCode());
    }

    @Test
    void localLoginIsOfferedBesideSso() throws Exception {
        useNbiServiceAccount();
        // The form is posted from the local login page, which the browser names as its Referer.
        Browser browser = browser().from("local_auth");

        // A wrong password sends the browser back to the local login page rather than showing an
        // error page.
        HttpResponse<String> refused = browser.post("auth", browser.get("local_auth").body(), "login", "admin", "password", "wrong");
        assertTrue(refused.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/local_auth"));
        HttpResponse<String> main = followAll(browser,
                browser.post("auth", browser.get("local_auth").body(), "login", "admin", "password", "admin"));
        assertTrue(main.body().contains("&lt;admin:superuser&gt;"), main.body());
        // With local login the cabinet link ends in local_auth instead of sso.
        assertTrue(browser.get("openCab.htm").body().contains("/wifi-cab/local_auth\""));
        HttpResponse<String> loggedOut = browser.post("logout", main.body());
        // Local logout returns to the local login page with a logout flag instead of going to the
        // provider.
        assertTrue(loggedOut.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/local_auth?logout"));
    }
}
