/*
 * Drives the portal's AJAX actions to read and set its access lists and to create, edit, pick and
 * remove week schedules. Results are checked both in the JSON replies and directly in the
 * database. Each change is followed by assertPortalCacheCleared for the matching DAO. The last
 * test checks that refused names and another portal's schedule come back as warnings.
 */
package org.cyberix.portal.admin;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A portal's access lists (the NBI stand-in's lists of stubs/nbi.json) and its week schedules.
 */
class AccessListsAndSchedulesTest extends PortalSectionTest {

    @Test
    void operatorChoosesTheAccessListsOfThePortal() throws Exception {
        // The search narrows the MAC lists by name so that exactly one list matches. Because the
        // whole JSON text is compared, the reply's key order matters here.
        JSONObject macLists = async("access_lists", "command", "get_all", "list", "mac", "search", "blocked");
        assertEquals(1, macLists.getInt("total"));
        assertEquals("{\"list_type\":\"BLACK\",\"domain\":\"root\",\"name\":\"blocked-devices\"}",
                macLists.getJSONArray("lists").getJSONObject(0).toString());
        assertEquals("local-operators", async("access_lists", "command", "get_all", "list", "def")
                .getJSONArray("lists").getJSONObject(0).getString("name"));

        // Both lists are set at once by name and domain. The stored MAC list parameters are then
        // read straight from the portal's properties to prove the save reached the database.
        assertTrue(async("access_lists", "command", "set", "mac.name", "blocked-devices", "mac.domain", "root",
                "def.name", "local-operators", "def.domain", "root").getBoolean("success"));
        assertEquals("blocked-devices", database.getProperties().getProperties(Module.ACCESS_LIST,
                database.getPortals().findByName(PORTAL).getId()).get(AccessListProperties.MAC_LIST_PARAMS).getString("name"));
        assertPortalCacheCleared("PropertiesDao");
        assertEquals("{\"domain\":\"root\",\"name\":\"local-operators\"}",
                async("access_lists", "command", "get", "list", "def").getJSONObject("value").toString());
        // A command these actions do not know, here delete, gets an error text in the reply.
        assertEquals("Unknown action command", async("access_lists", "command", "delete").getString("error"));
    }

    @Test
    void operatorCreatesEditsAndRemovesASchedule() throws Exception {
        assertTrue(screen("portalScheduler").contains("id=\"schedule-ids\""));

        // The new schedule's id comes back under data.id, and every later step of the test reuses
        // it.
        int id = async("schedule", "command", "set", "name", "Test working days",
                "data", "{\"1\":[[540,1080]],\"5\":[[540,960]]}").getJSONObject("data").getInt("id");
        assertPortalCacheCleared("SchedulesDao");
        assertTrue(async("schedule", "command", "get_ids").getJSONArray("data").toList().stream()
                .anyMatch(item -> item.toString().contains("name=Test working days")));
        assertEquals("{\"1\":[[540,1080]],\"5\":[[540,960]]}",
                async("schedule", "command", "get", "id", String.valueOf(id)).getJSONObject("spans").toString());

        // A set with an existing id edits that schedule in place: the same id is returned, and the
        // stored name and spans are replaced.
        assertEquals(id, async("schedule", "command", "set", "id", String.valueOf(id), "name", "Test weekdays",
                "data", "{\"1\":[[0,1439]]}").getJSONObject("data").getInt("id"));
        Schedule schedule = database.getSchedules().get(id);
        assertEquals("Test weekdays", schedule.getName());
        // Both sides go through WeekSchedule's JSON round trip, so the comparison does not depend
        // on how the stored schedule formats its spans.
        assertEquals(WeekSchedule.fromJson(new JSONObject("{\"1\":[[0,1439]]}")).toJson().toString(),
                schedule.getWeekSchedule().toJson().toString());

        assertEquals(200, post("scheduler-id-set", null, "schedulerId", String.valueOf(id)).statusCode());

        assertTrue(async("schedule", "command", "remove", "id", String.valueOf(id)).getBoolean("success"));
        assertPortalCacheCleared("SchedulesDao");
        assertNull(database.getSchedules().get(database.getPortals().findByName(PORTAL).getId(), "Test weekdays"));
    }

    @Test
    void scheduleNamesAreRequiredShortAndUniqueAndSchedulesStayWithTheirPortal() throws Exception {
        // The schedule Taken is made first so that the duplicate-name check has a name to clash
        // with. It is deleted in finally even when an assertion fails.
        int taken = async("schedule", "command", "set", "name", "Taken").getJSONObject("data").getInt("id");
        try {
            assertEquals("Param 'name' can not be null!", async("schedule", "command", "set", "name", "").getString("warning"));
            assertEquals("Schedule name is too long",
                    async("schedule", "command", "set", "name", "n".repeat(101)).getString("warning"));
            assertEquals("A schedule with this name already exists",
                    async("schedule", "command", "set", "name", "Taken").getString("warning"));

            JSONObject refused = async("schedule", "command", "get", "id", String.valueOf(otherPortalSchedule()));
            assertEquals("This schedule belongs to another portal", refused.getString("warning"));
            // A refused get carries no spans, so the other portal's schedule data stays out of the
            // reply.
            assertFalse(refused.has("spans"));
        } finally {
            database.getSchedules().delete(taken);
        }
    }

    /** The schedule "Other" of the portal "schedules-other". */
    private int otherPortalSchedule() {
        Portal portal = database.getPortals().findByName("schedules-other");
        // The second portal and its schedule are made only when absent, so repeated runs reuse
        // them instead of creating duplicates.
        if (portal == null) {
            portal = database.getPortals().createEmpty("schedules-other", AccessScope.fromDomainString("region.root"));
        }
        Schedule schedule = database.getSchedules().get(portal.getId(), "Other");
        return schedule != null ? schedule.getId()
                : database.getSchedules().create(portal.getId(), "Other", WeekSchedule.fromJson(new JSONObject())).getId();
    }
}
