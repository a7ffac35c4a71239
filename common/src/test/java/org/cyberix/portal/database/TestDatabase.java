/*
 * Keeps one lazily created connection pool for the whole run and builds database objects over it
 * for the tests. The first call to dataSource() reads database/schema.sql, records the table
 * names, drops those tables and runs the schema. clean, drop and rowCounts then work from the
 * recorded list. databases() gives parameterized tests a plain jOOQ database and a cache wrapped
 * around a second jOOQ database, so both paths run the same assertions.
 */
package org.cyberix.portal.database;

import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.database.impl.caffeine.CacheConfig;
import org.cyberix.portal.database.impl.caffeine.CaffeineDatabaseImpl;
import org.cyberix.portal.database.impl.jooq.JooqConfig;
import org.cyberix.portal.database.impl.jooq.JooqDatabaseImpl;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;

/**
 * The test database: a MariaDB/MySQL database given by CYBERIX_DB_URL, CYBERIX_DB_USER and
 * CYBERIX_DB_PASSWORD, whose tables are created from database/schema.sql once per run and
 * emptied before each test. The databases are wired as CommonsConfiguration wires them.
 */
public final class TestDatabase {

    /**
     * An unset or empty variable falls back to the local default.
     */
    private static final String URL = env("CYBERIX_DB_URL",
            "jdbc:mysql://localhost:3306/cyberix_test?useSSL=false&useUnicode=true&characterEncoding=utf8");
    private static final String USER = env("CYBERIX_DB_USER", "cyberix");
    private static final String PASSWORD = env("CYBERIX_DB_PASSWORD", "cyberix");

    /**
     * Both fields are set once inside dataSource() and never reset, so tables stays null until
     * dataSource() has run.
     */
    private static DataSource dataSource;
    private static List<String> tables;

    private TestDatabase() {
    }

    /**
     * The jOOQ database and the cached one over another jOOQ database, on emptied tables.
     */
    public static Stream<PortalDatabase> databases() {
        // Each call builds fresh objects, and the cache wraps its own jOOQ instance rather than
        // the first one; 1 << 20 is 1,048,576.
        return Stream.of(jooq(), new CaffeineDatabaseImpl(jooq(), new CacheConfig(1000, 1 << 20, Duration.ofMinutes(5))));
    }

    /**
     * Resources are stored in chunks of 4 bytes, so that a content of a few bytes spans several.
     */
    public static JooqDatabaseImpl jooq() {
        // jOOQ and the transaction manager share this Spring proxy, so statements inside a managed
        // transaction use the transaction's connection.
        DataSource proxy = new TransactionAwareDataSourceProxy(dataSource());
        return new JooqDatabaseImpl(new JooqConfig(proxy)
                .setResourceWriteChunkSize(4)
                .setResourceReadChunkSize(4)
                .setTransactionManager(new DataSourceTransactionManager(proxy)));
    }

    /**
     * Empties every table.
     */
    public static void clean() throws SQLException {
        // Called for its side effect: it makes sure tables is filled. Foreign key checks are a
        // MySQL session setting, so they are switched off on the one connection that execute uses,
        // which lets tables be truncated in any order.
        dataSource();
        execute(Stream.concat(Stream.of("SET FOREIGN_KEY_CHECKS = 0"),
                Stream.concat(tables.stream().map(table -> "TRUNCATE TABLE " + table), Stream.of("SET FOREIGN_KEY_CHECKS = 1")))
                .toArray(String[]::new));
    }

    /**
     * Drops every table, leaving the database empty as on a first start.
     */
    public static void drop() throws SQLException {
        dataSource();
        // Neither the pool nor the table list is reset, so the tables are not created again here;
        // a later application start has to create them.
        execute(Stream.concat(Stream.of("SET FOREIGN_KEY_CHECKS = 0"),
                Stream.concat(tables.stream().map(table -> "DROP TABLE IF EXISTS " + table), Stream.of("SET FOREIGN_KEY_CHECKS = 1")))
                .toArray(String[]::new));
    }

    /**
     * The number of rows of each table.
     */
    public static Map<String, Integer> rowCounts() throws SQLException {
        dataSource();
        // A TreeMap orders the entries by table name, so two snapshots compare equal by content.
        Map<String, Integer> counts = new TreeMap<>();
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String table : tables) {
                try (ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM " + table)) {
                    // COUNT(*) always yields exactly one row, so next() is not checked.
                    rows.next();
                    counts.put(table, rows.getInt(1));
                }
            }
        }
        return counts;
    }

    /**
     * synchronized so that concurrent first calls create only one pool and run the schema once.
     */
    private static synchronized DataSource dataSource() {
        if (dataSource == null) {
            HikariDataSource hikari = new HikariDataSource();
            hikari.setJdbcUrl(URL);
            hikari.setUsername(USER);
            hikari.setPassword(PASSWORD);
            dataSource = hikari;
            // Runs after the field is assigned, because execute reads the field directly.
            createTables();
        }
        return dataSource;
    }

    private static void createTables() {
        String schema;
        try (InputStream in = TestDatabase.class.getResourceAsStream("/database/schema.sql")) {
            schema = IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        List<String> statements = new ArrayList<>();
        tables = new ArrayList<>();
        // Only a name that directly follows CREATE TABLE is recorded; a form such as CREATE TABLE
        // IF NOT EXISTS would record IF.
        Matcher matcher = Pattern.compile("CREATE TABLE (\\w+)").matcher(schema);
        while (matcher.find()) {
            tables.add(matcher.group(1));
        }
        // Dropping first replaces tables left by an earlier run with the current schema.
        statements.add("SET FOREIGN_KEY_CHECKS = 0");
        tables.forEach(table -> statements.add("DROP TABLE IF EXISTS " + table));
        statements.add("SET FOREIGN_KEY_CHECKS = 1");
        // Only whole lines starting with -- are removed, then the text is split at every
        // semicolon. A semicolon inside a statement would therefore split it, and the blank piece
        // after the last semicolon is skipped.
        for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
            if (StringUtils.isNotBlank(statement)) {
                statements.add(statement);
            }
        }
        try {
            execute(statements.toArray(new String[0]));
        } catch (SQLException e) {
            // Rethrown unchecked because dataSource() declares no checked exception.
            throw new IllegalStateException("Failed to create the test tables", e);
        }
    }

    /**
     * Runs the statements on one connection.
     */
    public static void execute(String... statements) throws SQLException {
        // Runs everything on one connection so session settings apply to the later statements. It
        // stops at the first failing statement, and it needs dataSource() to have run first.
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private static String env(String name, String defaultValue) {
        // An empty value counts as unset.
        return StringUtils.defaultIfEmpty(System.getenv(name), defaultValue);
    }
}
