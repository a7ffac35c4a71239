/*
 * Drives the form sign-in of the admin program through a Browser that keeps its cookies between
 * requests, and checks every step through status codes, Location headers and fragments of the
 * pages.
 */
package org.cyberix.portal.admin;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Login, main shell with the dashboard, logout; a wrong password and repeated failures. The
 * operators are those of the NBI stand-in (stubs/nbi.json).
 */
class LoginTest extends AdminProgramTest {

    @Test
    void operatorLogsInToTheDashboardAndLogsOut() throws Exception {
        // Set before signing in; the dashboard check below expects the operator's full name from
        // NBI.
        useNbiServiceAccount();
        Browser browser = browser();

        HttpResponse<String> toLogin = browser.get("main.htm");
        assertEquals(302, toLogin.statusCode());
        // An anonymous request for the main page is sent to the login page instead of being
        // served.
        assertTrue(toLogin.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/login.htm"));

        HttpResponse<String> loginPage = browser.follow(toLogin);
        assertEquals(200, loginPage.statusCode());
        HttpResponse<String> signedIn = browser.post("auth", loginPage.body(), "login", "admin", "password", "admin");
        assertEquals(302, signedIn.statusCode());

        HttpResponse<String> main = browser.follow(signedIn);
        assertEquals(200, main.statusCode());
        // The login and role appear HTML-escaped in the page, so the test looks for &lt; and &gt;.
        assertTrue(main.body().contains("&lt;admin:superuser&gt;"), main.body());
        assertTrue(main.body().contains("Portal Administrator"), "the dashboard shows the operator from NBI");
        assertTrue(main.body().contains("menu=gallery"), "the superuser sees every section");

        HttpResponse<String> loggedOut = browser.post("logout", main.body());
        assertEquals(302, loggedOut.statusCode());
        assertTrue(loggedOut.headers().firstValue("Location").orElseThrow().contains("/epadmin/login.htm?logout"));
        // After logout the same browser is sent back to the login page again.
        assertEquals(302, browser.get("main.htm").statusCode());
    }

    @Test
    void wrongPasswordShowsTheErrorAndRepeatedFailuresAskForTheCaptcha() throws Exception {
        Browser browser = browser();

        // The first failure only redirects back with the error shown.
        HttpResponse<String> refused = browser.login("operator", "wrong");
        assertEquals(302, refused.statusCode());
        HttpResponse<String> page = browser.follow(refused);
        assertTrue(page.body().contains("Wrong login or password"), page.body());
        // One failure alone does not yet ask for the captcha.
        assertFalse(page.body().contains("captcha_key"));

        page = browser.follow(browser.login("operator", "wrong"));
        assertTrue(page.body().contains("captcha_key"), "the second failure of the login asks for the captcha");

        // Without the captcha even the right password is refused.
        HttpResponse<String> withoutCaptcha = browser.post("auth", page.body(), "login", "operator", "password", "operator");
        // The right password without the captcha ends on the login page again, and main.htm still
        // redirects.
        assertTrue(withoutCaptcha.headers().firstValue("Location").orElseThrow().endsWith("/epadmin/login.htm"));
        assertEquals(302, browser.get("main.htm").statusCode());
    }
}
