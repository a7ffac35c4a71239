package org.cyberix.portal;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.CachedDao;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.server.LocalServerPort;

/**
 * Base of the portal tests: the program started as CyberixPortalApplication starts it, with the
 * test config (src/test/resources/portal-test.conf) on the test database, which is emptied of all
 * tables first so that the start creates and fills it. All tests share this one context.
 */
@SpringBootTest(classes = CyberixPortalApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        args = "--config.files=src/test/resources/portal-test.conf")
public abstract class PortalTest {

    static {
        // The notification gateway stand-in's outbox (emptied) and inbox of this test run.
        new File("target/ngw-outbox.jsonl").delete();
        System.setProperty("stubs.ngw.outbox", "target/ngw-outbox.jsonl");
        System.setProperty("stubs.ngw.inbox", "target/ngw-inbox.txt");
        dropAllTables();
    }

    @LocalServerPort
    protected int port;

    protected final TestRestTemplate http = new TestRestTemplate();

    @Autowired
    private DataSource dataSource;

    @Autowired
    private PortalDatabase portalDatabase;

    /**
     * Removes the module's group of settings (global if portalId is null), for a test that added a
     * group the module did not have: its absence counts for some modules.
     */
    protected void removeSettingsGroup(Module module, Integer portalId) throws SQLException {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement delete = connection.prepareStatement(
                     "DELETE FROM property_groups WHERE module_name = ? AND portal_id <=> ?")) {
            delete.setString(1, module.getStoredName());
            delete.setObject(2, portalId);
            delete.executeUpdate();
        }
        ((CachedDao) portalDatabase.getProperties()).invalidateCache();
    }

    /**
     * What the notification gateway stand-in has sent to the phone or address, oldest first (its
     * outbox; a line it is still writing is left out).
     */
    protected static List<JSONObject> sentTo(String to) throws IOException {
        Path outbox = Path.of(System.getProperty("stubs.ngw.outbox"));
        if (!Files.exists(outbox)) {
            return List.of();
        }
        return Files.readAllLines(outbox).stream().filter(line -> line.endsWith("}")).map(JSONObject::new)
                .filter(line -> to.equals(line.optString("to"))).collect(Collectors.toList());
    }

    protected String url(String path) {
        return "http://localhost:" + port + EPCons.CONTEXT_PATH + path;
    }

    /**
     * The path within the portal of a path under its context path ("/cyberix_portal/...", as the
     * portal's redirects give them); other paths as they are.
     */
    protected static String portalPath(String path) {
        return path.startsWith(EPCons.CONTEXT_PATH + "/") ? path.substring(EPCons.CONTEXT_PATH.length()) : path;
    }

    private static void dropAllTables() {
        String url = env("CYBERIX_DB_URL",
                "jdbc:mysql://localhost:3306/cyberix_test?useSSL=false&useUnicode=true&characterEncoding=utf8");
        try (Connection connection = DriverManager.getConnection(url, env("CYBERIX_DB_USER", "cyberix"),
                env("CYBERIX_DB_PASSWORD", "cyberix"));
             Statement statement = connection.createStatement()) {
            List<String> tables = new ArrayList<>();
            try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[] {"TABLE"})) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            statement.execute("SET FOREIGN_KEY_CHECKS = 0");
            for (String table : tables) {
                statement.execute("DROP TABLE `" + table + "`");
            }
            statement.execute("SET FOREIGN_KEY_CHECKS = 1");
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot empty the test database " + url, e);
        }
    }

    private static String env(String name, String defaultValue) {
        String value = System.getenv(name);
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
