/*
 * Exercises the tariff screen of the portal PORTAL through the request helpers of
 * PortalSectionTest. The screen lists the linked tariffs, tariff_list answers the codes not linked
 * yet, and a change_tariffs form post replaces the links. The change_bras_tariff_settings action
 * writes the two BRAS tariffs into the advert and configuration settings of the portal. Each save
 * is expected to be followed by a cache clear on the running portal for the store it touched. The
 * BRAS test switches BRAS and adverts on, then turns both off again in a finally block even when
 * an assertion fails.
 */
package org.cyberix.portal.admin;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tariffs of a portal (stubs/nbi.json holds the NBI tariffs): the screen, the tariffs not
 * linked yet, linking them with the form, and the BRAS tariffs.
 */
class TariffsTest extends PortalSectionTest {

    @Test
    void operatorLinksTariffsWithTheForm() throws Exception {
        int portalId = database.getPortals().findByName(PORTAL).getId();
        // Empties the portal's own links so the test starts from none; free-1h is still listed
        // afterwards, as NBI links it.
        database.getTariffLinks().setLinks(portalId, List.of());
        String page = screen("portalTariffs");
        assertTrue(page.contains("name=\"free-1h\""), "the tariff NBI links to the portal is listed");

        JSONObject available = async("tariff_list");
        assertTrue(available.getBoolean("success"));
        // containsBrasTariff is true because the available list includes bras-1h.
        assertTrue(available.getBoolean("containsBrasTariff"));
        List<Object> codes = codes(available.getJSONArray("tariffs"));
        assertTrue(codes.containsAll(List.of("premium-1d", "bras-1h")), available.toString());

        // Each checked tariff is sent as code=on with code_title, code_priority and code_predicate
        // beside it. premium-1d has an empty title and no priority, and unknown-tariff matches no
        // known tariff.
        HttpResponse<String> saved = post("admin", screenPath("portalTariffs"), "action", "change_tariffs",
                "free-1h", "on", "free-1h_title", "Free hour", "free-1h_priority", "2", "free-1h_predicate", "hotel",
                "premium-1d", "on", "premium-1d_title", "", "unknown-tariff", "on");
        // The form is answered with a redirect back to the tariffs screen instead of JSON.
        assertEquals(302, saved.statusCode());
        assertTrue(saved.headers().firstValue("Location").orElseThrow().endsWith(screenPath("portalTariffs")));

        List<TariffLink> links = database.getTariffLinks().getLinks(portalId);
        // Traced, free-1h keeps its title, priority 2 and predicate hotel. premium-1d falls back
        // to its description and priority 0 with an empty predicate. unknown-tariff yields no link
        // at all. Sorting makes the check ignore storage order.
        assertEquals(List.of("free-1h:Free hour:2:hotel", "premium-1d:One day, paid:0:"), links.stream()
                .map(link -> link.getCode() + ":" + link.getDisplayName() + ":" + link.getPriority() + ":"
                        + link.getPredicate())
                .sorted().collect(Collectors.toList()), "the title falls back to the description");
        assertPortalCacheCleared("TariffLinksDao");

        // After the redirect the screen shows the saved notice, the checked box and the chosen
        // predicate, and premium-1d has left the available list.
        page = screen("portalTariffs");
        assertTrue(page.contains("The settings are saved"), page);
        assertTrue(page.contains("name=\"free-1h\" checked"));
        assertTrue(page.contains("<option selected>hotel</option>"));
        assertFalse(codes(async("tariff_list").getJSONArray("tariffs")).contains("premium-1d"), "linked now");
    }

    @Test
    void brasTariffsAreSavedWhileBrasAndAdvertsAreOn() throws Exception {
        int portalId = database.getPortals().findByName(PORTAL).getId();
        // BRAS is switched on for all portals, with null as the portal, while adverts are switched
        // on for this portal only.
        store(Module.BRAS, null, BrasProperties.ENABLED, true);
        store(Module.ADVERT, portalId, AdvertProperties.ENABLED, true);
        try {
            String page = screen("portalTariffs");
            assertTrue(page.contains("<option value=\"bras-1h\" >BRAS hour</option>"), "the BRAS tariffs of NBI");

            // The whole answer must equal {"success":true}, with no warning beside it.
            assertEquals(new JSONObject().put("success", true).toString(), async("change_bras_tariff_settings",
                    "adv-bras-tariff", "bras-1h", "work-bras-tariff", "bras-1h").toString());
            // adv-bras-tariff lands in the advert settings and work-bras-tariff in the portal
            // configuration, each scoped to this portal.
            assertEquals("bras-1h", database.getProperties().getProperties(Module.ADVERT, portalId)
                    .get(AdvertProperties.BRAS_TARIFF));
            assertEquals("bras-1h", database.getProperties().getProperties(Module.VP_CONFIG, portalId)
                    .get(ConfigProperties.BRAS_WORK_TARIFF));
            assertPortalCacheCleared("PropertiesDao");

            // A blank " " counts as not chosen: the answer carries a warning, yet the save still
            // happens and stores an empty string.
            JSONObject empty = async("change_bras_tariff_settings", "adv-bras-tariff", " ", "work-bras-tariff", "bras-1h");
            assertEquals("Both BRAS tariffs must be chosen", empty.getString("warning"), "saved with a warning");
            assertEquals("", database.getProperties().getProperties(Module.ADVERT, portalId)
                    .get(AdvertProperties.BRAS_TARIFF));
        } finally {
            // Restores both flags so later tests see BRAS and adverts off.
            store(Module.BRAS, null, BrasProperties.ENABLED, false);
            store(Module.ADVERT, portalId, AdvertProperties.ENABLED, false);
        }
    }

    /**
     * toList turns each tariff object into a Map; a tariff without a code contributes null.
     */
    private static List<Object> codes(JSONArray tariffs) {
        return tariffs.toList().stream().map(tariff -> ((Map<?, ?>) tariff).get("code"))
                .collect(Collectors.toList());
    }
}
