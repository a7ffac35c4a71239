package org.cyberix.portal.admin;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Base of the tests of the virtual portals, their settings, texts and style: operators of the NBI
 * stand-in signed in with the form, each signed out after the test (one session per operator), and
 * the running portal that PortalService tells of each change.
 */
abstract class PortalJobsTest extends AdminProgramTest {

    private final List<Operator> signedIn = new ArrayList<>();

    @BeforeEach
    void portalAndNbi() throws IOException, InterruptedException {
        useNbiServiceAccount();
        RunningPortal.start(database);
    }

    @AfterEach
    void signOut() throws Exception {
        for (Operator operator : signedIn) {
            operator.browser.post("logout", operator.page);
        }
    }

    /** Signs the operator in (earlier failed logins of other tests forgiven). */
    protected Operator signIn(String login) throws Exception {
        Operator operator = new Operator();
        assertEquals(302, operator.browser.signIn(login, login).statusCode());
        operator.page = operator.browser.get("main.htm").body();
        signedIn.add(operator);
        return operator;
    }

    protected Values settings(Module module, Portal portal) {
        return database.getProperties().getProperties(module, portal == null ? null : portal.getId());
    }

    protected class Operator {
        final Browser browser = browser();
        String page;

        /** The action's JSON answer. */
        JSONObject action(String portal, String... fields) throws Exception {
            return new JSONObject(browser.action(portal, page, fields).body());
        }

        /** The page of the menu item for the portal. */
        String screen(String portal, String menu) throws Exception {
            HttpResponse<String> response = browser.get("main.htm?vp=" + portal + "&menu=" + menu);
            assertEquals(200, response.statusCode(), response.body());
            return response.body();
        }
    }
}
