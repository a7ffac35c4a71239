/*
 * Runs each test once per database from TestDatabase#databases, on wiped tables. It checks that
 * messages are kept per portal and language and can be set in bulk or one by one, and that a new
 * tariff link list replaces the old one. It also checks that schedules can be renamed, edited and
 * deleted, and that the chosen SMS template and its variables are stored. Finally it checks how
 * the schema version table keeps the latest three-part version apart from a single-number legacy
 * one.
 */
package org.cyberix.portal.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.dao.DatabaseVersionDao;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.database.dao.SmsTemplatesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Messages, tariff links, schedules and SMS templates of a portal, and the schema version,
 * through the jOOQ and the cached database.
 */
class PortalSettingsDaoTest {

    /**
     * Shorthand for the language used by every message and template in these tests.
     */
    private static final PortalLanguage EN = PortalLanguage.ENGLISH;


    @BeforeEach
    void clean() throws SQLException {
        TestDatabase.clean();
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void messagesAndTariffsAreKeptPerPortal(PortalDatabase database) {
        int portalId = database.getPortals().createEmpty("guest", AccessScope.ROOT).getId();
        MessagesDao messages = database.getMessages();
        Map<MessageName, String> texts = new EnumMap<>(MessageName.class);
        texts.put(MessageName.TITLE, "Hello");
        texts.put(MessageName.FOOTER, "Bye");
        // Stores both texts at once for English.
        messages.setMessages(portalId, EN, texts);
        assertEquals("Hello", messages.getMessage(portalId, EN, MessageName.TITLE));
        // A single message can be overwritten without resending the rest.
        messages.setMessage(portalId, EN, MessageName.TITLE, "Hi");
        assertEquals("Hi", messages.getMessage(portalId, EN, MessageName.TITLE));
        assertEquals("Hi", messages.getAllMessages(portalId, EN).get(MessageName.TITLE));
        // A language with no stored messages gives an empty map, not null.
        assertEquals(Collections.emptyMap(), messages.getAllMessages(portalId, PortalLanguage.RUSSIAN));

        TariffLinksDao tariffs = database.getTariffLinks();
        TariffLink day = new TariffLink("day", "Day");
        day.setPriority(2);
        TariffLink week = new TariffLink("week", "Week");
        week.setPredicate("hotel");
        tariffs.setLinks(portalId, Arrays.asList(day, week));
        // week, with no priority set, comes back before day, whose priority is 2.
        assertEquals(Arrays.asList(week, day), tariffs.getLinks(portalId));
        assertEquals(week, tariffs.getTariffLink(portalId, "week"));
        // Finds the portals whose links use the tariff code "day".
        assertEquals(Collections.singletonList(portalId), tariffs.getPortalIds("day"));
        // Setting links replaces the whole list, so week is dropped.
        tariffs.setLinks(portalId, Collections.singletonList(day));
        assertNull(tariffs.getTariffLink(portalId, "week"));
        assertEquals(Collections.singletonList(day), tariffs.getLinks(portalId));
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void schedulesAndSmsTemplatesAreKeptPerPortal(PortalDatabase database) {
        int portalId = database.getPortals().createEmpty("guest", AccessScope.ROOT).getId();
        SchedulesDao schedules = database.getSchedules();
        Schedule nights = schedules.create(portalId, "nights", WeekSchedule.fromJson(new JSONObject("{\"1\": [[0, 59]]}")));
        // The week schedule prints as compact JSON, with the day key and span as given.
        assertEquals("{\"1\":[[0,59]]}", schedules.get(nights.getId()).getWeekSchedule().toString());
        // edit changes both the name and the week schedule but keeps the id.
        schedules.edit(nights.getId(), "mornings", WeekSchedule.fromJson(new JSONObject("{\"2\": [[60, 119]]}")));
        assertEquals("mornings", schedules.get(nights.getId()).getName());
        assertEquals(nights.getId(), schedules.get(portalId, "mornings").getId());
        // A lookup by a missing name returns null, while the lookup by id below throws.
        assertNull(schedules.get(portalId, "nights"));
        assertEquals(1, schedules.getAll(portalId).size());
        schedules.delete(nights.getId());
        assertThrows(EntityNotFoundException.class, () -> schedules.get(nights.getId()));

        SmsTemplatesDao templates = database.getSmsTemplate();
        // -1 means that no template is chosen for this portal and language.
        assertEquals(-1, templates.getTemplateIdByPortalIdAndLanguage(portalId, EN));
        // A template without variables is kept chosen as well.
        templates.create(portalId, EN, 5, Collections.emptyMap());
        assertEquals(5, templates.getTemplateIdByPortalIdAndLanguage(portalId, EN));
        assertEquals(Collections.emptyMap(), templates.getVariablesByPortalIdAndLanguageAndTemplateId(portalId, EN, 5));
        // A template is deleted by portal, language and template id, which makes room for the next
        // one.
        templates.delete(portalId, EN, 5);
        // The newly created template 7 becomes the chosen one, together with its variables.
        templates.create(portalId, EN, 7, Map.of("name", "Guest"));
        assertEquals(7, templates.getTemplateIdByPortalIdAndLanguage(portalId, EN));
        assertEquals(Map.of("name", "Guest"), templates.getVariablesByPortalIdAndLanguageAndTemplateId(portalId, EN, 7));
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void versionKeepsTheLatestMigrationAndTheLegacyNumber(PortalDatabase database) {
        DatabaseVersionDao version = database.getVersion();
        // A fresh schema has neither a latest nor a legacy version.
        assertNull(version.getLatest());
        assertNull(version.getLegacy());
        DatabaseVersion first = new DatabaseVersion(1, 18, 0);
        first.setDescription("Reformat schema versioning");
        // A description may be set on a version before it is stored.
        version.putLatest(first);
        version.putLatest(new DatabaseVersion(1, 18, 1));
        // After two puts, the latest is the higher 1.18.1.
        assertEquals(new DatabaseVersion(1, 18, 1), version.getLatest());
        // Putting three-part versions leaves the legacy slot empty.
        assertNull(version.getLegacy());

        version.setLegacy(new DatabaseVersion(4002));
        // The second setLegacy overwrites the first, so the stored legacy equals
        // DatabaseVersion.LEGACY.
        version.setLegacy(DatabaseVersion.LEGACY);
        DatabaseVersion legacy = version.getLegacy();
        assertEquals(DatabaseVersion.LEGACY, legacy);
        assertEquals(4201, legacy.value());
        // Sorting puts the single-number legacy version before the three-part ones, and 1.18.0
        // before 1.18.1.
        List<DatabaseVersion> ordered = Arrays.asList(new DatabaseVersion(1, 18, 1), legacy, first).stream()
                .sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(legacy, first, new DatabaseVersion(1, 18, 1)), ordered);
    }
}
