/*
 * Runs each test once per database from TestDatabase#databases, on wiped tables. The first test
 * covers lookups by name, id and access scope, counting, paging with a name regexp and a sort, and
 * editing and deleting portals. The second stores properties at the global level (null portal id)
 * and per portal. It checks defaults, removal by a null value and the lookup of portals by a JSON
 * property value. The third fills a source portal with properties, messages, tariffs, a schedule
 * and schedule-bound resources, then clones it and checks the copies.
 */
package org.cyberix.portal.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.portal.PortalQuery;
import org.cyberix.portal.core.portal.PortalSortField;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AccessListProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Portals, their settings and the cloning of a portal, through the jOOQ and the cached database.
 */
class PortalsDaoTest {

    /**
     * Scope built from a domain string. It serves as the narrower scope for lookups and for the
     * renamed and cloned portals.
     */
    private static final AccessScope EXAMPLE_COM = AccessScope.fromDomainString("example.com");

    @BeforeEach
    void clean() throws SQLException {
        TestDatabase.clean();
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void portalsAreFoundByNameIdAndScope(PortalDatabase database) {
        PortalsDao portals = database.getPortals();
        assertNull(portals.findByName("guest"));
        Portal guest = portals.createEmpty("guest", AccessScope.fromDomainString("wifi.example.com"));
        // "exam.com" shares the leading letters of "example.com", so a plain text-prefix match
        // would wrongly take in this portal.
        Portal other = portals.createEmpty("other", AccessScope.fromDomainString("exam.com"));
        // Only other gets a tariff, so guest is the one portal without tariffs in the check below.
        database.getTariffLinks().setLinks(other.getId(), Collections.singletonList(new TariffLink("day", "Day")));

        assertEquals(guest, portals.findByName("guest"));
        assertEquals(guest, portals.get(guest.getId()));
        // An unknown id throws rather than returning null as findByName does.
        assertThrows(EntityNotFoundException.class, () -> portals.get(guest.getId() + 100));
        // A scope covers the scopes below it only: "exam.com" is no part of "example.com".
        assertEquals(Collections.singletonList(guest), portals.getAll(EXAMPLE_COM));
        // ROOT covers both portals, and an empty scope list counts none.
        assertEquals(2, portals.count(Collections.singletonList(AccessScope.ROOT)));
        assertEquals(0, portals.count(Collections.emptyList()));
        assertEquals(Collections.singletonList(guest), portals.getAllWithoutTariffs(AccessScope.ROOT, 10).getAllItems());

        PortalQuery query = new PortalQuery(Collections.singletonList(AccessScope.ROOT));
        // The regexp matches both names and the excluded name matches neither, so the query keeps
        // both portals.
        query.setNameRegexp("^(guest|other)$");
        query.setExcludedNames(Collections.singletonList("nobody"));
        // Asks for a page of one row from offset 0, sorted by name with the flag false.
        FetchResult<Portal> page = portals.getList(FetchPage.withOffset(0, 1), query, new Sort<>(PortalSortField.NAME, false));
        // The total counts both matches while the page holds one row.
        assertEquals(2, page.getTotalCount());
        // With the flag false, "other" sorts before "guest", so the order is descending.
        assertEquals(Collections.singletonList(other), page.getAllItems());

        // The edit changes both the name and the scope of guest.
        portals.edit(new Portal(guest.getId(), "guest2", EXAMPLE_COM));
        assertNull(portals.findByName("guest"));
        assertEquals("guest2", portals.get(guest.getId()).getName());
        // delete reports true for a removed portal and false once the id is already gone.
        assertTrue(portals.delete(other.getId()));
        assertFalse(portals.delete(other.getId()));
        // getNames skips the deleted id and returns only the names that still exist.
        assertEquals(Collections.singletonList("guest2"), portals.getNames(List.of(guest.getId(), other.getId())));
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void propertiesAreKeptPerModuleAndPortal(PortalDatabase database) {
        PropertiesDao properties = database.getProperties();
        Portal portal = database.getPortals().createEmpty("guest", AccessScope.ROOT);
        // Nothing is stored yet, so the module's global group is null.
        assertNull(properties.getGroup(Module.CONSTRUCTOR, null));
        // With a null group, the default of 60 minutes is returned.
        assertEquals(Duration.ofMinutes(60), properties.getSingleValueOrDefault(null, EpcProperties.SESSION_TIMEOUT));

        // The null portal id stores these values at the global level.
        properties.setProperties(Values.create(Module.CONSTRUCTOR).toMutable()
                .set(EpcProperties.SESSION_TIMEOUT, Duration.ofMinutes(5))
                .set(EpcProperties.SERVICE_TOKEN, "secret"), null);
        PropertyGroup group = properties.getGroup(Module.CONSTRUCTOR, null);
        assertEquals(Duration.ofMinutes(5), properties.getSingleValueOrDefault(group, EpcProperties.SESSION_TIMEOUT));
        assertEquals("secret", properties.getSingleValue(group, EpcProperties.SERVICE_TOKEN));

        // A null value removes the stored one; the values not given keep theirs.
        properties.setProperties(Values.create(Module.CONSTRUCTOR).toMutable().set(EpcProperties.SERVICE_TOKEN, null), null);
        assertNull(properties.getSingleValue(group, EpcProperties.SERVICE_TOKEN));
        // getProperties without a portal id reads the global values, where the 5-minute timeout is
        // still kept.
        assertEquals(Duration.ofMinutes(5), properties.getProperties(Module.CONSTRUCTOR).get(EpcProperties.SESSION_TIMEOUT));

        // Values stored for the portal do not show up at the global level, as the next two lines
        // check.
        properties.setProperties(Values.create(Module.VP_CONFIG).toMutable().set(ConfigProperties.WELCOME_ENABLED, false), portal.getId());
        assertEquals(false, properties.getProperties(Module.VP_CONFIG, portal.getId()).get(ConfigProperties.WELCOME_ENABLED));
        assertTrue(properties.getProperties(Module.VP_CONFIG, null).getValues().isEmpty());

        // A JSON value is stored for the portal and later matched by an equal JSON object built
        // anew.
        properties.setProperties(Values.create(Module.ACCESS_LIST).toMutable()
                .set(AccessListProperties.MAC_LIST_PARAMS, new JSONObject().put("name", "n").put("domain", "d")), portal.getId());
        Values search = Values.create(Module.ACCESS_LIST).toMutable()
                .set(AccessListProperties.MAC_LIST_PARAMS, new JSONObject().put("name", "n").put("domain", "d"));
        assertEquals(Collections.singletonList(portal), properties.getPortalsByPropertyValue(AccessListProperties.MAC_LIST_PARAMS, search));
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void cloneCopiesThePortalRowsWithItsSchedules(PortalDatabase database) {
        PortalsDao portals = database.getPortals();
        Portal source = portals.createEmpty("source", AccessScope.ROOT);
        database.getProperties().setProperties(
                Values.create(Module.VP_CONFIG).toMutable().set(ConfigProperties.WELCOME_ENABLED, false), source.getId());
        database.getMessages().setMessage(source.getId(), PortalLanguage.ENGLISH, MessageName.TITLE, "Hello");
        database.getTariffLinks().setLinks(source.getId(), Collections.singletonList(new TariffLink("day", "Day")));
        // The schedule that the source's resource bindings point at.
        Schedule nights = database.getSchedules().create(source.getId(), "nights", WeekSchedule.fromJson(new JSONObject("{\"1\": [[0, 59]]}")));
        LinkKey style = new LinkKey(source.getId(), LinkName.STYLE, PortalLanguage.ENGLISH);
        // Binds a JSON text style to the schedule.
        database.getPortalResources().set(style, Collections.singletonList(Pair.of(nights.getId(), new TextContent(MimeTypes.JSON, "{}"))));
        // Creates a stored PNG resource in the ROOT scope to be linked below.
        int resourceId = database.getResources().create("a.png", "", AccessScope.ROOT,
                new ContentSource(new byte[] {1, 2}, MimeTypes.IMAGE_PNG, null, null)).getId();
        LinkKey logo = new LinkKey(source.getId(), LinkName.HEADER_IMAGE, PortalLanguage.ENGLISH);
        // Binds the resource as the header image under the same schedule.
        database.getResourceLinks().set(logo, Collections.singletonList(Pair.of(nights.getId(), resourceId)));

        // Clones under a new name and the narrower example.com scope.
        Portal clone = portals.createClone(source.getId(), "clone", EXAMPLE_COM);

        assertEquals(clone, portals.findByName("clone"));
        // The portal-level property, the message and the tariff are copied to the clone.
        assertEquals(false, database.getProperties().getProperties(Module.VP_CONFIG, clone.getId()).get(ConfigProperties.WELCOME_ENABLED));
        assertEquals("Hello", database.getMessages().getMessage(clone.getId(), PortalLanguage.ENGLISH, MessageName.TITLE));
        assertEquals(Collections.singletonList("day"), database.getTariffLinks().getLinks(clone.getId()).stream()
                .map(TariffLink::getCode).collect(Collectors.toList()));
        // The copies point at the copy of the schedule, not at the source portal's one.
        int clonedNights = database.getSchedules().get(clone.getId(), "nights").getId();
        assertEquals(clonedNights, database.getPortalResources()
                .get(new LinkKey(clone.getId(), LinkName.STYLE, PortalLanguage.ENGLISH)).get(0).getScheduleId());
        assertEquals(clonedNights, database.getResourceLinks()
                .get(new LinkKey(clone.getId(), LinkName.HEADER_IMAGE, PortalLanguage.ENGLISH)).get(0).getScheduleId());

        // A missing source fails before anything is kept.
        assertThrows(EntityNotFoundException.class, () -> portals.createClone(-1, "broken", AccessScope.ROOT));
        // The failed clone left no portal under the new name.
        assertNull(portals.findByName("broken"));
    }
}
