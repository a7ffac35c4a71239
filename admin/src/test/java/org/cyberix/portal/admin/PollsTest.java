/*
 * Drives the poll screens through async(...), which takes the action and name/value fields and
 * returns the answer as JSON, and compares the results with the database and the running portal's
 * cache. Each poll comes from the POLL template with a name made unique by System.nanoTime(), so
 * searches by name find only this test's poll. Polls and portals a test creates are deleted in
 * finally blocks. The last test points the poll service at a local address with a secret and
 * checks that the links to its pages carry tokens signed with that secret.
 */
package org.cyberix.portal.admin;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.http.HttpResponse;
import java.util.List;

import org.cyberix.portal.commons.PollyConnectionConfig;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.core.poll.answer.impl.TextAndSingleOptionAnswer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Polls: the screen, the poll database (create, read, edit, delete, link to the portal), the
 * statistics and their CSV file, and the links to Polly's pages.
 */
class PollsTest extends PortalSectionTest {

    /**
     * The first %s is the poll's name and the second adds members after "questions", such as
     * ",\"id\":7" for an edit. Question 1 is the only required question and has options 1 "Good"
     * and 2 "Bad"; question 2 takes free text.
     */
    private static final String POLL = "{\"name\":\"%s\",\"domain\":\"\",\"language\":\"en\",\"greeting\":\"Hello\","
            + "\"questions\":[{\"id\":1,\"type\":\"radio\",\"text\":\"How was it?\",\"required\":true,"
            + "\"options\":[{\"id\":1,\"text\":\"Good\"},{\"id\":2,\"text\":\"Bad\"}]},"
            + "{\"id\":2,\"type\":\"text\",\"text\":\"Comments\"}]%s}";

    /**
     * Reconfigured once the new address and secret are stored, so the page links are built from
     * them.
     */
    @Autowired
    private PollyConnectionConfig pollyConfig;

    @Test
    void operatorKeepsPollsAndLinksThemToThePortal() throws Exception {
        // The languages are embedded as a JSON array in an attribute, with the quotes escaped as
        // &#034;.
        assertTrue(screen("portalPolls").contains("data-languages=\"[&#034;"));
        String name = "Visit " + System.nanoTime();

        // Creating a poll answers with its new ID and clears the portal's PollsDao cache.
        int id = async("change_polls", "command", "create", "poll", String.format(POLL, name, "")).getInt("id");
        assertPortalCacheCleared("PollsDao");
        JSONObject content = async("get_polls", "mode", "content", "id", String.valueOf(id));
        assertEquals(name, content.getString("name"));
        assertEquals("Good", content.getJSONArray("questions").getJSONObject(0).getJSONArray("options")
                .getJSONObject(0).getString("text"));

        // The edit sends the same template with the ID member added and a new greeting, and the
        // change is read straight from the database.
        assertTrue(async("change_polls", "command", "edit", "poll",
                String.format(POLL, name, ",\"id\":" + id).replace("Hello", "Welcome back")).getBoolean("success"));
        assertEquals("Welcome back", database.getPolls().get(id).getGreeting());

        // Links the poll to the portal by ID and name. Afterwards the poll is the one linked poll,
        // and it lists exactly this portal.
        assertTrue(async("change_polls", "command", "set", "polls",
                "[{\"pollId\":" + id + ",\"pollName\":\"" + name + "\"}]").getBoolean("success"));
        JSONArray linked = async("get_polls", "mode", "linked").getJSONArray("polls");
        assertEquals(1, linked.length());
        assertEquals(id, linked.getJSONObject(0).getInt("id"));
        JSONArray found = async("get_polls", "mode", "all", "search", name).getJSONArray("polls");
        assertEquals(1, found.length());
        assertEquals(List.of(PORTAL), found.getJSONObject(0).getJSONArray("portals").toList());

        assertTrue(async("change_polls", "command", "delete", "id", String.valueOf(id)).getBoolean("success"));
        // After the delete, both the search and the portal's links come back empty.
        assertEquals(0, async("get_polls", "mode", "all", "search", name).getInt("total"));
        assertEquals(0, async("get_polls", "mode", "linked").getJSONArray("polls").length());
    }

    @Test
    void pollsAndTheirLinksAreChecked() throws Exception {
        // Setting the one "required" flag to false is enough for the poll to be refused.
        assertEquals("System error: The poll is not valid", async("change_polls", "command", "create", "poll",
                String.format(POLL, "Broken", "").replace("\"required\":true", "\"required\":false")).getString("error"));
        int id = async("change_polls", "command", "create", "poll", String.format(POLL, "Twice " + System.nanoTime(), "")).getInt("id");
        try {
            String link = "{\"pollId\":" + id + ",\"pollName\":\"Twice\"}";
            // The same link given twice with no schedule is refused, and the finally block deletes
            // the poll either way.
            assertEquals("System error: The poll Twice is linked twice without a schedule",
                    async("change_polls", "command", "set", "polls", "[" + link + "," + link + "]").getString("error"));
        } finally {
            async("change_polls", "command", "delete", "id", String.valueOf(id));
        }
    }

    @Test
    void operatorReadsAndResetsTheStatistics() throws Exception {
        int id = async("change_polls", "command", "create", "poll", String.format(POLL, "Rated 1/2 " + System.nanoTime(), "")).getInt("id");
        try {
            // Saves one respondent's answers: option 1 for question 1, and free text containing a
            // semicolon for question 2.
            database.getPollStat().save(List.of(new TextAndSingleOptionAnswer(1, 1, null),
                    new TextAndSingleOptionAnswer(2, null, "Fast; friendly")), id, "79001234567");

            JSONObject summary = async("poll_statistics", "command", "summary", "pollId", String.valueOf(id));
            assertEquals(1, summary.getInt("totalPolled"));
            // The option counts are keyed by option ID as a string, so "1" holds how many chose
            // "Good".
            assertEquals(1, summary.getJSONArray("questions").getJSONObject(0).getJSONObject("optionAnswers").getInt("1"));
            JSONObject answers = async("poll_statistics", "command", "text_answers", "pollId", String.valueOf(id),
                    "questionId", "2", "startId", "0", "amount", "10");
            assertEquals(List.of("Fast; friendly"), List.copyOf(answers.toMap().values()));

            HttpResponse<String> csv = get("poll/stat/csv/" + id);
            assertEquals(200, csv.statusCode());
            // The file name uses the UTF-8 form of filename*, so the space after "Rated" becomes
            // %20.
            assertTrue(csv.headers().firstValue("Content-Disposition").orElseThrow().startsWith("attachment; filename*=UTF-8''Rated%20"));
            String[] lines = csv.body().split(System.lineSeparator());
            // The file is separated by semicolons, and the header row is the timestamp followed by
            // each question's text in order.
            assertEquals("Timestamp;How was it?;Comments", lines[0]);
            // The answer containing ";" is quoted, so it stays in one column.
            assertTrue(lines[1].endsWith(";Good;\"Fast; friendly\""), lines[1]);

            // The manager reads polls but may not change them, in a portal of the manager's domain too
            portal("test-polls-rights", "region.root");
            // The manager works in a separate browser, so its session is independent of the
            // admin's.
            Browser manager = browser();
            manager.signIn("manager", "manager");
            String managerPage = manager.get("main.htm").body();
            try {
                assertEquals("You have no rights to save these settings", new JSONObject(manager.action("test-polls-rights",
                        managerPage, "action", "poll_statistics", "command", "reset", "pollId", String.valueOf(id)).body())
                        .getString("warning"));
            } finally {
                // Signing out and removing the portal are done in finally, so a failed check
                // leaves neither behind.
                manager.post("logout", managerPage);
                remove("test-polls-rights");
            }

            // A reset by the admin answers an empty JSON object, and the summary counts no
            // respondents afterwards.
            assertEquals("{}", async("poll_statistics", "command", "reset", "pollId", String.valueOf(id)).toString());
            assertEquals(0, async("poll_statistics", "command", "summary", "pollId", String.valueOf(id)).getInt("totalPolled"));
        } finally {
            async("change_polls", "command", "delete", "id", String.valueOf(id));
        }
    }

    @Test
    void pollyPagesAreReachedWithASignedToken() throws Exception {
        store(Module.POLLY, null, polly -> polly
                .set(PollyProperties.HTTP_URL, "http://localhost:8090/polly")
                .set(PollyProperties.SECRET, "polly-secret"));
        pollyConfig.reconfigure();

        // Each pair is a page path of the admin program and the path expected under the configured
        // base address. The answer is JSON with "url" and "params.token", not an HTTP redirect.
        for (String[] page : new String[][]{{"poll/demo", "demo"}, {"poll/7/statistics", "7/statistics"},
                {"poll/img/3", "img/3"}, {"poll/img", "img"}}) {
            HttpResponse<String> answer = get(page[0]);
            assertEquals(200, answer.statusCode(), page[0]);
            JSONObject redirect = new JSONObject(answer.body());
            assertEquals("http://localhost:8090/polly/" + page[1], redirect.getString("url"));
            String token = redirect.getJSONObject("params").getString("token");
            // verify throws unless the token's signature matches HMAC-SHA256 with "polly-secret",
            // so passing proves the token was signed with the stored secret.
            assertEquals("HS256", JWT.require(Algorithm.HMAC256("polly-secret")).build().verify(token).getAlgorithm());
        }
    }
}
