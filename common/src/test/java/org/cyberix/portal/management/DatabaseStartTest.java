package org.cyberix.portal.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.portal.commons.CommonsConfiguration;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.DatabaseVersion;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.TestDatabase;
import org.cyberix.portal.management.database.MigrationScanner;
import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The database at start, through the configuration both programs share.
 */
class DatabaseStartTest {

    private static final MigrationScanner SCANNER =
            new MigrationScanner("org.cyberix.portal.management.database.migration");

    @Test
    void emptyDatabaseIsCreatedStampedAndFilledAndASecondStartChangesNothing() throws Exception {
        TestDatabase.drop();
        Map<String, Integer> afterFirstStart;
        try (ConfigurableApplicationContext context = start()) {
            PortalDatabase database = context.getBean(PortalDatabase.class);
            assertEquals(SCANNER.getLatestVersion(), database.getVersion().getLatest());
            Portal portal = database.getPortals().findByName("default");
            assertNotNull(portal);
            assertEquals("Free Wi-Fi", database.getMessages().getMessage(portal.getId(), PortalLanguage.ENGLISH, MessageName.TITLE));
            afterFirstStart = TestDatabase.rowCounts();
            // the portal's six images and the three background media, the video among them
            assertEquals(9, afterFirstStart.get("resources"));
            assertTrue(afterFirstStart.get("portal_resources") > 0 && afterFirstStart.get("resource_links") > 0);
        }
        try (ConfigurableApplicationContext context = start()) {
            assertEquals(afterFirstStart, TestDatabase.rowCounts());
        }
    }

    @Test
    void scannerOrdersMigrationsAndStartsAfterTheStoredVersion() {
        List<DatabaseVersion> all = SCANNER.getMigrations().stream()
                .map(MigrationScanner.InvokableMigration::getTargetVersion).collect(Collectors.toList());
        assertEquals(all.stream().sorted().distinct().collect(Collectors.toList()), all);
        assertEquals(all.get(all.size() - 1), SCANNER.getLatestVersion());

        DatabaseVersion stored = all.get(all.size() / 2);
        List<DatabaseVersion> pending = SCANNER.getMigrations(stored).stream()
                .map(MigrationScanner.InvokableMigration::getTargetVersion).collect(Collectors.toList());
        assertEquals(all.subList(all.indexOf(stored) + 1, all.size()), pending);
        assertEquals(all, SCANNER.getMigrations(DatabaseVersion.LEGACY).stream()
                .map(MigrationScanner.InvokableMigration::getTargetVersion).collect(Collectors.toList()));
    }

    private static ConfigurableApplicationContext start() throws Exception {
        String config = new File(DatabaseStartTest.class.getResource("/common-test.conf").toURI()).getPath();
        return new SpringApplicationBuilder(CommonsConfiguration.class)
                .web(WebApplicationType.NONE)
                .run("--config.files=" + config);
    }
}
