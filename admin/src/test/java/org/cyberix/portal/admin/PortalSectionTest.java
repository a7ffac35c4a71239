package org.cyberix.portal.admin;

import java.io.IOException;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the tests of a portal's sections: the superuser signed in (and out after each test, as
 * he may hold one session only), the screens of the "default" portal, its actions posted from
 * the screen (Referer with the portal, the page's CSRF token), and the running portal that
 * PortalService tells of each change.
 */
abstract class PortalSectionTest extends AdminProgramTest {

    protected static final String PORTAL = "default";

    private final Browser browser = browser();
    /** The main page, whose CSRF token the posts carry. */
    private String page;

    @BeforeEach
    void signIn() throws Exception {
        useNbiServiceAccount();
        RunningPortal.start(database);
        assertEquals(302, browser.login("admin", "admin").statusCode());
        page = browser.get("main.htm").body();
    }

    @AfterEach
    void signOut() throws Exception {
        post("logout", null);
    }

    /** The main page with the section of the portal, as its menu item opens it. */
    protected String screen(String menu) throws IOException, InterruptedException {
        HttpResponse<String> page = get(screenPath(menu));
        assertEquals(200, page.statusCode(), page.body());
        return page.body();
    }

    /** Posts the action from the portal's page to /async and reads the JSON answer. */
    protected JSONObject async(String action, String... fields) throws IOException, InterruptedException {
        String[] all = new String[fields.length + 2];
        all[0] = "action";
        all[1] = action;
        System.arraycopy(fields, 0, all, 2, fields.length);
        return new JSONObject(post("async", screenPath("dashboard"), all).body());
    }

    protected HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return browser.get(path);
    }

    /** Posts the form with the session's CSRF token, from the page (none when null). */
    protected HttpResponse<String> post(String path, String from, String... fields)
            throws IOException, InterruptedException {
        return browser.from(from).post(path, page, fields);
    }

    protected static String screenPath(String menu) {
        return "main.htm?vp=" + PORTAL + "&menu=" + menu;
    }

    /** Waits for the running portal to be told to drop the cache of the DAO. */
    protected void assertPortalCacheCleared(String dao) throws InterruptedException {
        String call;
        do {
            call = RunningPortal.nextCall();
            assertNotNull(call, "the portal was not told to clear " + dao);
        } while (!call.endsWith("&cache=" + dao));
        assertTrue(call.startsWith("/cyberix_portal/service/database/cache/clear token="), call);
    }
}
