/*
 * Starts the shared Spring configuration without a web server to check what happens to the
 * database at startup. Three cases are covered: an empty database is created and filled, a
 * database recorded at an older version is upgraded, and the migration scanner orders and selects
 * migrations. Each start sits in try-with-resources, so its context and pool close before the next
 * start opens the same database. Row counts from TestDatabase taken after the first and second
 * start show that the second start adds or removes no rows.
 */
package org.cyberix.portal.management;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.cyberix.portal.commons.CommonsConfiguration;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.DatabaseVersion;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.TestDatabase;
import org.cyberix.portal.management.database.MigrationScanner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The database at start, through the configuration both programs share.
 */
class DatabaseStartTest {

    /**
     * Scans this package for migrations and is shared by all three tests.
     */
    private static final MigrationScanner SCANNER =
            new MigrationScanner("org.cyberix.portal.management.database.migration");

    @Test
    void emptyDatabaseIsCreatedStampedAndFilledAndASecondStartChangesNothing() throws Exception {
        // Removes the tables so the start finds an empty database.
        TestDatabase.drop();
        Map<String, Integer> afterFirstStart;
        try (ConfigurableApplicationContext context = start()) {
            PortalDatabase database = context.getBean(PortalDatabase.class);
            assertEquals(SCANNER.getLatestVersion(), database.getVersion().getLatest());
            Portal portal = database.getPortals().findByName("default");
            assertNotNull(portal);
            assertEquals("Free Wi-Fi", database.getMessages().getMessage(portal.getId(), PortalLanguage.ENGLISH, MessageName.TITLE));
            // Taken inside the first context and compared after the second start.
            afterFirstStart = TestDatabase.rowCounts();
            // the portal's six images and the three background media, the video among them
            assertEquals(9, afterFirstStart.get("resources"));
            assertTrue(afterFirstStart.get("portal_resources") > 0 && afterFirstStart.get("resource_links") > 0);
        }
        try (ConfigurableApplicationContext context = start()) {
            assertEquals(afterFirstStart, TestDatabase.rowCounts());
        }
    }

    /**
     * The SQL of the 1.33 migration names the database CYBERIX_PORTAL, so this runs on a database of
     * that name, which CYBERIX_UPGRADE_DB_URL gives (.ci/run does).
     */
    @Test
    @EnabledIfEnvironmentVariable(named = "CYBERIX_UPGRADE_DB_URL", matches = ".+")
    void databaseRecordedAt1_32IsUpgradedToTheLatestVersionWithTheMailTemplates() throws Exception {
        // The temporary file includes the test configuration and then sets database.url, so only
        // the address differs from the other tests. deleteOnExit removes the file when the JVM
        // exits.
        File config = File.createTempFile("upgrade", ".conf");
        config.deleteOnExit();
        Files.writeString(config.toPath(), "include file(\"" + testConfig() + "\")\n"
                + "database.url = \"" + System.getenv("CYBERIX_UPGRADE_DB_URL") + "\"\n");
        // The first start brings the database to the latest version. The statements then remove
        // the mail templates and email-confirm texts and record 1.32.1, so the second start must
        // rerun every later migration and recreate them.
        try (ConfigurableApplicationContext context = start(config.getPath())) {
            new JdbcTemplate(context.getBean("dataSource", DataSource.class)).batchUpdate(
                    "DELETE FROM messages WHERE name IN ('email.msg.template', 'email.theme.template')",
                    "DELETE FROM portal_resources WHERE link_name = 'email-confirm'",
                    "DELETE FROM version", "INSERT INTO version (value) VALUES ('1.32.1')");
        }
        try (ConfigurableApplicationContext context = start(config.getPath())) {
            PortalDatabase database = context.getBean(PortalDatabase.class);
            assertEquals(SCANNER.getLatestVersion(), database.getVersion().getLatest());
            int portal = database.getPortals().findByName("default").getId();
            assertEquals("Wi-Fi access", database.getMessages().getMessage(portal, PortalLanguage.ENGLISH, MessageName.EMAIL_THEME_TEMPLATE));
            assertEquals("Your Wi-Fi password: %password%",
                    database.getMessages().getMessage(portal, PortalLanguage.ENGLISH, MessageName.EMAIL_TEMPLATE));
        }
    }

    @Test
    void scannerOrdersMigrationsAndStartsAfterTheStoredVersion() {
        List<DatabaseVersion> all = SCANNER.getMigrations().stream()
                .map(MigrationScanner.InvokableMigration::getTargetVersion).collect(Collectors.toList());
        // Sorting and removing duplicates leaves the list unchanged only if the versions ascend
        // with no repeats.
        assertEquals(all.stream().sorted().distinct().collect(Collectors.toList()), all);
        assertEquals(all.get(all.size() - 1), SCANNER.getLatestVersion());

        // The middle migration; with 10 migrations that is index 5.
        DatabaseVersion stored = all.get(all.size() / 2);
        List<DatabaseVersion> pending = SCANNER.getMigrations(stored).stream()
                .map(MigrationScanner.InvokableMigration::getTargetVersion).collect(Collectors.toList());
        // Only migrations after the stored version are pending. With 10 migrations and index 5
        // stored, they are indices 6 to 9, so the stored version itself is not rerun.
        assertEquals(all.subList(all.indexOf(stored) + 1, all.size()), pending);
        // LEGACY counts as older than every migration, so all of them are pending.
        assertEquals(all, SCANNER.getMigrations(DatabaseVersion.LEGACY).stream()
                .map(MigrationScanner.InvokableMigration::getTargetVersion).collect(Collectors.toList()));
    }

    private static ConfigurableApplicationContext start() throws Exception {
        return start(testConfig());
    }

    private static String testConfig() throws Exception {
        // new File(URI) accepts only file URIs, so the configuration must be a plain file on the
        // classpath, not an entry inside a jar.
        return new File(DatabaseStartTest.class.getResource("/common-test.conf").toURI()).getPath();
    }

    private static ConfigurableApplicationContext start(String config) {
        // WebApplicationType.NONE starts only the beans, and config.files points them at the given
        // configuration.
        return new SpringApplicationBuilder(CommonsConfiguration.class)
                .web(WebApplicationType.NONE)
                .run("--config.files=" + config);
    }
}
