/*
 * Drives the portal management actions of the main shell through the PortalJobsTest helpers. An
 * Operator signed in by login posts actions, and the test then checks the database and the calls
 * the running portal recorded, read in order with nextCall. Each test first creates or removes the
 * portals it relies on, so results do not depend on earlier runs. Successful adds, copies, edits
 * and deletes are each followed by a PortalsDao cache-clear call. Refusals come back in the
 * warning, error or errorField texts. admin reaches root, manager works only in region.root and
 * below, and operator is refused every change.
 */
package org.cyberix.portal.admin;

import java.util.ArrayList;
import java.util.List;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.cyberix.portal.admin.RunningPortal.cacheCleared;
import static org.cyberix.portal.admin.RunningPortal.nextCall;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Virtual portals from the main shell: list, add, copy, rename or move, delete, and the domain tree
 * of NBI. "manager" (NBI stand-in) manages portals in region.root; "operator" may not manage them;
 * the SSID Cyberix-Lobby is linked to the portal "lobby".
 */
class VirtualPortalsTest extends PortalJobsTest {

    /**
     * Shared text of the refusal that operator gets for any portal change.
     */
    private static final String NO_MANAGEMENT = "You have no rights to manage portals";

    @Test
    void addPortalClonesTheDefaultPortalAndTellsTheRunningPortal() throws Exception {
        // Removes any leftover portal so the add does not hit the name-already-used check.
        remove("test-added");
        Operator admin = signIn("admin");

        JSONObject added = admin.action("default", "action", "add_portal", "portal", "test-added", "domain", "city.region.root");
        assertTrue(added.getBoolean("success"), added.toString());
        assertEquals("city.region.root", database.getPortals().findByName("test-added").getScope().toDomainString());
        // The add must be followed by a PortalsDao cache clear on the running portal before
        // anything else.
        assertEquals(cacheCleared("PortalsDao"), nextCall());
        // The dashboard of the new portal shows its name with its domain in brackets.
        assertTrue(admin.screen("test-added", "dashboard").contains("test-added (city.region.root)"));

        // The leading space in " t15" breaks the name rule even though the rest is valid.
        assertEquals("The portal name may hold 1 to 32 letters, digits, spaces, \"_\" and \"-\", and must not start or end with a space",
                admin.action("default", "action", "add_portal", "portal", " t15", "domain", "root").getString("warning"));
        assertEquals("The name test-added is already used by another portal",
                admin.action("default", "action", "add_portal", "portal", "test-added", "domain", "root").getString("warning"));
        // root lies above manager's region.root, so creating a portal there is refused.
        assertEquals("You have no rights to create a portal in this domain", signIn("manager")
                .action("default", "action", "add_portal", "portal", "test-outside", "domain", "root").getString("warning"));
        // Even in region.root, operator is refused, since the refusal is about the right to manage
        // at all.
        assertEquals(NO_MANAGEMENT, signIn("operator")
                .action("default", "action", "add_portal", "portal", "test-other", "domain", "region.root").getString("warning"));
    }

    @Test
    void portalListSearchesPagesAndSortsInTheOperatorsDomainsAndTheShellKeepsTheFilter() throws Exception {
        // Three portals sharing the searched prefix, one in each domain level.
        portal("test-list-a", "city.region.root");
        portal("test-list-b", "region.root");
        portal("test-list-c", "root");
        Operator admin = signIn("admin");

        // The first page holds two portals sorted by name descending, c then b, while total counts
        // all three matches.
        JSONObject first = admin.action("default", "action", "get_portals", "search", "test-list", "limit", "2",
                "offset", "0", "sort", "name", "order", "desc");
        assertEquals(3, first.getInt("total"));
        assertEquals(List.of("test-list-c root", "test-list-b region.root"), names(first));
        // Offset 2 leaves only test-list-a for the second page.
        assertEquals(List.of("test-list-a city.region.root"), names(admin.action("default", "action", "get_portals",
                "search", "test-list", "limit", "2", "offset", "2", "sort", "name", "order", "desc")));
        // The shell keeps the last search in its filter input.
        assertTrue(admin.screen("default", "dashboard").contains("<input name=\"search\" value=\"test-list\">"));

        // Without a limit, manager gets only a and b, because test-list-c sits at root, outside
        // its domain.
        assertEquals(List.of("test-list-a city.region.root", "test-list-b region.root"), names(signIn("manager")
                .action("default", "action", "get_portals", "search", "test-list", "sort", "name", "order", "asc")));
    }

    @Test
    void copyTakesTheFirstFreeNumberAndTheSourcesSettings() throws Exception {
        // The source gets a non-default password length so the copy can be seen to inherit it.
        Portal source = portal("test-copy", "region.root");
        store(Module.VP_CONFIG, source.getId(), ConfigProperties.PASSWORD_LENGTH, 12);
        // Removing both numbered names makes _1 the first free suffix.
        remove("test-copy_1");
        remove("test-copy_2");
        portal("test-root", "root");
        Operator manager = signIn("manager");

        // The copy is named source_1 and placed in the domain from the form, not the source's
        // domain.
        JSONObject copied = manager.action("test-copy", "action", "copy_portal", "portal", "test-copy", "domain", "city.region.root");
        assertEquals("test-copy_1", copied.getString("name"), copied.toString());
        assertEquals(cacheCleared("PortalsDao"), nextCall());
        Portal copy = database.getPortals().findByName("test-copy_1");
        assertEquals("city.region.root", copy.getScope().toDomainString());
        assertEquals(12, settings(Module.VP_CONFIG, copy).get(ConfigProperties.PASSWORD_LENGTH));

        // This second copy takes _1's neighbour, _2, since _1 exists. Removing _1 then frees it,
        // so the third copy takes _1 again: the lowest free number, not the next highest.
        manager.action("test-copy", "action", "copy_portal", "portal", "test-copy", "domain", "region.root");
        remove("test-copy_1");
        assertEquals("test-copy_1", manager.action("test-copy", "action", "copy_portal", "portal", "test-copy",
                "domain", "region.root").getString("name"));
        // One cache clear is expected for each of the two copies.
        assertEquals(List.of(cacheCleared("PortalsDao"), cacheCleared("PortalsDao")), List.of(nextCall(), nextCall()));
        // test-root lies at root, outside manager's reach, so copying it is refused.
        assertEquals("You have no access to this virtual portal", manager.action("test-root", "action", "copy_portal",
                "portal", "test-root", "domain", "region.root").getString("warning"));
    }

    @Test
    void editRenamesAndMovesAPortalWithinTheOperatorsDomains() throws Exception {
        Portal edited = portal("test-edit", "city.region.root");
        remove("test-edited");
        portal("lobby", "city.region.root");
        portal("test-root", "root");
        Operator manager = signIn("manager");

        // portalOld names the portal to change; portal and domain carry its new name and place.
        JSONObject answer = manager.action("test-edit", "action", "edit_portal", "portalOld", "test-edit",
                "portal", "test-edited", "domain", "region.root");
        assertTrue(answer.getBoolean("success"), answer.toString());
        assertEquals(cacheCleared("PortalsDao"), nextCall());
        Portal renamed = database.getPortals().findByName("test-edited");
        // The same id proves a rename in place rather than a new portal.
        assertEquals(edited.getId(), renamed.getId());
        assertEquals("region.root", renamed.getScope().toDomainString());

        // A rejected field comes back as errorField plus error, here the domain root that manager
        // cannot reach.
        assertEquals("domain You have no rights to the chosen domain", field(manager.action("test-edited", "action",
                "edit_portal", "portalOld", "test-edited", "portal", "test-edited", "domain", "root")));
        assertEquals("portal The name lobby is already used by another portal", field(manager.action("test-edited",
                "action", "edit_portal", "portalOld", "test-edited", "portal", "lobby", "domain", "region.root")));
        // A slash is not among the characters the name rule allows.
        assertTrue(field(manager.action("test-edited", "action", "edit_portal", "portalOld", "test-edited",
                "portal", "t15/edited", "domain", "region.root")).startsWith("portal The portal name may hold"));
        assertEquals("The portal \"default\" is the template of new portals and cannot be changed", manager.action(
                "default", "action", "edit_portal", "portalOld", "default", "portal", "test-x").getString("warning"));
        assertEquals("You have no rights to edit portals of the domain root", manager.action("test-root", "action",
                "edit_portal", "portalOld", "test-root", "portal", "test-x", "domain", "region.root").getString("warning"));
        // A portal linked to an SSID is refused as an error prefixed with System error, not as a
        // warning, and stays in place.
        assertEquals("System error: The portal is linked to the SSID(s) Cyberix-Lobby; unlink them first",
                manager.action("lobby", "action", "edit_portal", "portalOld", "lobby", "portal", "lobby2",
                        "domain", "city.region.root").getString("error"));
        assertNotNull(database.getPortals().findByName("lobby"));
        assertEquals(NO_MANAGEMENT, signIn("operator").action("test-edited", "action", "edit_portal",
                "portalOld", "test-edited", "portal", "test-x").getString("warning"));
    }

    @Test
    void deleteRemovesPortalsAndReportsEachOneItCannotRemove() throws Exception {
        portal("test-del-a", "city.region.root");
        portal("test-del-b", "region.root");
        portal("lobby", "city.region.root");
        portal("test-root", "root");
        remove("test-none");
        Operator manager = signIn("manager");

        // A single portal is sent in the portal field.
        assertTrue(manager.action("test-del-a", "action", "delete_portal", "portal", "test-del-a").getBoolean("success"));
        assertNull(database.getPortals().findByName("test-del-a"));
        assertEquals(cacheCleared("PortalsDao"), nextCall());

        // A list is sent as repeated portals[] fields. test-del-b is removed, while each other
        // entry adds its own reason, joined with "; " in the order sent, so one refusal does not
        // stop the rest.
        assertEquals("The portal \"default\" cannot be removed; The portal is linked to the SSID(s) Cyberix-Lobby; "
                        + "unlink them first; You have no access to this virtual portal; There is no virtual portal test-none",
                manager.action("default", "action", "delete_portal", "portals[]", "test-del-b", "portals[]", "default",
                        "portals[]", "lobby", "portals[]", "test-root", "portals[]", "test-none").getString("warning"));
        // The partly successful batch is followed by a PortalsDao cache clear as well.
        assertEquals(cacheCleared("PortalsDao"), nextCall());
        assertNull(database.getPortals().findByName("test-del-b"));
        assertNotNull(database.getPortals().findByName("lobby"));
        assertNotNull(database.getPortals().findByName("test-root"));
        assertEquals(NO_MANAGEMENT, signIn("operator").action("lobby", "action", "delete_portal", "portal", "lobby")
                .getString("warning"));
    }

    @Test
    void domainTreeShowsTheOperatorsDomainsFromNbiWithoutAccessPoints() throws Exception {
        Operator manager = signIn("manager");

        // The expected node: city, flagged as having children, with id 3.
        JSONObject city = new JSONObject("{\"city\":{\"$children\":true,\"$id\":3}}");
        // node "#" asks for the top of the tree; for manager it is keyed root.region and holds
        // city.
        JSONObject top = manager.action("default", "action", "get_domain_starts_with", "node", "#");
        assertTrue(new JSONObject().put("root.region", city).similar(top.getJSONObject("data")), top.toString());
        assertTrue(city.similar(manager.action("default", "action", "get_domain_starts_with", "node", "region.root")
                .getJSONObject("data")));
        // city is answered with no children even though its node is flagged as having them.
        assertTrue(manager.action("default", "action", "get_domain_starts_with", "node", "city.region.root")
                .getJSONObject("data").isEmpty());
        // admin's top starts at root and holds region.
        assertTrue(signIn("admin").action("default", "action", "get_domain_starts_with", "node", "#")
                .getJSONObject("data").getJSONObject("root").has("region"));
        // The root's children are cached now, but lie above the manager's domain
        assertEquals("You have no access to this domain",
                manager.action("default", "action", "get_domain_starts_with", "node", "root").getString("warning"));
    }

    /**
     * Joins each listed portal's name and scope, e.g. "test-list-b region.root", so whole pages
     * compare as lists.
     */
    private static List<String> names(JSONObject list) {
        List<String> names = new ArrayList<>();
        JSONArray portals = list.getJSONArray("portals");
        for (int i = 0; i < portals.length(); i++) {
            names.add(portals.getJSONObject(i).getString("name") + " " + portals.getJSONObject(i).getString("scope"));
        }
        return names;
    }

    /**
     * Joins the rejected field and its message, e.g. "portal The name lobby is already used by
     * another portal".
     */
    private static String field(JSONObject answer) {
        return answer.getString("errorField") + " " + answer.getString("error");
    }
}
