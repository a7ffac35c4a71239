/*
 * Upgrades a database at legacy schema version 34 to the layout numbered 3500. It sets the
 * database character set, creates the new lowercase tables, copies and reshapes rows from the old
 * uppercase tables, and then drops the old tables. upgrade runs these four phases in order, and
 * moveData runs its steps in an order that later steps rely on. Every step shares one Connection
 * and runs its SQL on it directly. Domain strings in portals and resources are rewritten into
 * reversed, slash-separated scopes by convertDomains.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.management.database.MySQL;
import org.cyberix.portal.management.database.exception.UpgradeImpossibleException;
import org.cyberix.portal.management.database.migration.tools.SchemaEditor;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchemaV34Migration implements MigrationLegacy {
    private static final Logger logger = LogManager.getFormatterLogger(SchemaV34Migration.class);
    /**
     * Version reported after a successful upgrade; it replaces 34 directly, with no intermediate
     * numbers.
     */
    private static final int BASE_VERSION = 3500;

    private final Connection connection;
    private final SchemaEditor schemaEditor;

    /**
     * The SchemaEditor works on the same connection as every other statement in this class.
     */
    public SchemaV34Migration(Connection connection) throws SQLException {
        this.connection = connection;
        this.schemaEditor = new SchemaEditor(connection);
    }

    @Override
    public int upgrade(int schemaVersion) throws SQLException {
        // Any version other than 34 is returned unchanged and nothing is executed.
        if (schemaVersion != 34)
            return schemaVersion;

        // Order matters: the character set is set before the new tables are created, and data is
        // copied before dropOldTables removes the source tables the inserts select from.
        this.prepareDatabase();
        this.createNewTables();
        this.moveData();
        this.dropOldTables();
        return BASE_VERSION;
    }

    private void prepareDatabase() throws SQLException {
        // MySQL uses the database default character set for tables created without one, so the
        // tables created next get utf8.
        this.execute("ALTER DATABASE CYBERIX_PORTAL CHARACTER SET utf8 COLLATE utf8_general_ci");
    }

    private void createNewTables() throws SQLException {
        // Tables are created before the tables whose foreign keys reference them (portals,
        // resources and schedules come first). property_groups.portal_id is nullable so that
        // module groups not tied to any portal can be stored.
        String[] statements = new String[] {
            "CREATE TABLE portals (\n" +
            "  id    INT AUTO_INCREMENT NOT NULL PRIMARY KEY,\n" +
            "\n" +
            "  name  VARCHAR(255)       NOT NULL,\n" +
            "  scope VARCHAR(255)       NOT NULL,\n" +
            "\n" +
            "  UNIQUE (name)\n" +
            ");",
            "CREATE INDEX portals_by_scope\n" +
            "  ON portals (scope);",
            "CREATE TABLE resources (\n" +
            "  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,\n" +
            "\n" +
            "  scope       VARCHAR(255)       NOT NULL,\n" +
            "  file_name   VARCHAR(255)       NOT NULL,\n" +
            "  description VARCHAR(255)       NOT NULL DEFAULT '',\n" +
            "\n" +
            "  mime_type   VARCHAR(255)       NOT NULL,\n" +
            "  size        BIGINT             NOT NULL,\n" +
            "  chunk_size  INT                NOT NULL,\n" +
            "  metadata    VARCHAR(16384)     NOT NULL DEFAULT '{}',\n" +
            "  created     TIMESTAMP          NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "\n" +
            "  preview     MEDIUMBLOB\n" +
            ");",
            "CREATE INDEX resources_by_scope\n" +
            "  ON resources (scope);",
            "CREATE TABLE resource_chunks (\n" +
            "  resource_id  INT        NOT NULL,\n" +
            "  start_offset INT        NOT NULL,\n" +
            "\n" +
            "  data         MEDIUMBLOB NOT NULL,\n" +
            "\n" +
            "  PRIMARY KEY (resource_id, start_offset),\n" +
            "  FOREIGN KEY (resource_id) REFERENCES resources (id)\n" +
            "    ON DELETE CASCADE\n" +
            ");",
            "CREATE TABLE property_groups (\n" +
            "  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,\n" +
            "\n" +
            "  portal_id   INT,\n" +
            "  module_name VARCHAR(30)        NOT NULL,\n" +
            "\n" +
            "  FOREIGN KEY (portal_id) REFERENCES portals (id)\n" +
            "    ON DELETE CASCADE,\n" +
            "  UNIQUE (portal_id, module_name)\n" +
            ");",
            "CREATE TABLE properties (\n" +
            "  group_id INT          NOT NULL,\n" +
            "  name     VARCHAR(128) NOT NULL,\n" +
            "\n" +
            "  value    BLOB         NOT NULL,\n" +
            "  updated  TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "\n" +
            "  PRIMARY KEY (group_id, name),\n" +
            "  FOREIGN KEY (group_id) REFERENCES property_groups (id)\n" +
            "    ON DELETE CASCADE\n" +
            ");",
            "CREATE TABLE messages (\n" +
            "  portal_id INT           NOT NULL,\n" +
            "  lang      VARCHAR(5)    NOT NULL,\n" +
            "  name      VARCHAR(255)  NOT NULL,\n" +
            "\n" +
            "  text      VARCHAR(2048) NOT NULL,\n" +
            "\n" +
            "  PRIMARY KEY (portal_id, lang, name),\n" +
            "  FOREIGN KEY (portal_id) REFERENCES portals (id)\n" +
            "    ON DELETE CASCADE\n" +
            ");",
            "CREATE TABLE schedules (\n" +
            "  id        INT AUTO_INCREMENT NOT NULL PRIMARY KEY,\n" +
            "\n" +
            "  portal_id INT                NOT NULL,\n" +
            "  name      VARCHAR(255)       NOT NULL,\n" +
            "  spans     TEXT               NOT NULL,\n" +
            "\n" +
            "  FOREIGN KEY (portal_id) REFERENCES portals (id)\n" +
            "    ON DELETE CASCADE\n" +
            ");",
            "CREATE TABLE portal_resources (\n" +
            "  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,\n" +
            "\n" +
            "  portal_id   INT                NOT NULL,\n" +
            "  link_name   VARCHAR(64)        NOT NULL,\n" +
            "  lang        VARCHAR(5)         NOT NULL,\n" +
            "  schedule_id INT                NULL,\n" +
            "\n" +
            "  mime_type   VARCHAR(255)       NOT NULL,\n" +
            "  content     MEDIUMBLOB         NOT NULL,\n" +
            "  updated     TIMESTAMP          NOT NULL DEFAULT CURRENT_TIMESTAMP,\n" +
            "\n" +
            "  FOREIGN KEY (portal_id) REFERENCES portals (id)\n" +
            "    ON DELETE CASCADE,\n" +
            "  FOREIGN KEY (schedule_id) REFERENCES schedules (id)\n" +
            "    ON DELETE CASCADE\n" +
            ");",
            "CREATE INDEX portal_resource_by_key\n" +
            "  ON portal_resources (portal_id, link_name, lang);",
            "CREATE TABLE resource_links (\n" +
            "  id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY,\n" +
            "\n" +
            "  resource_id INT                NOT NULL,\n" +
            "\n" +
            "  portal_id   INT                NOT NULL,\n" +
            "  name        VARCHAR(64)        NOT NULL,\n" +
            "  lang        VARCHAR(5)         NOT NULL,\n" +
            "  schedule_id INT,\n" +
            "\n" +
            "  FOREIGN KEY (portal_id) REFERENCES portals (id)\n" +
            "    ON DELETE CASCADE,\n" +
            "  FOREIGN KEY (resource_id) REFERENCES resources (id)\n" +
            "    ON DELETE CASCADE,\n" +
            "  FOREIGN KEY (schedule_id) REFERENCES schedules (id)\n" +
            "    ON DELETE CASCADE\n" +
            ");",
            "CREATE INDEX resource_link_by_key\n" +
            "  ON resource_links (portal_id, name, lang);",
            "CREATE INDEX resource_links_by_resource\n" +
            "  ON resource_links (resource_id);",
            "CREATE TABLE tariff_links (\n" +
            "  id           INT AUTO_INCREMENT NOT NULL PRIMARY KEY,\n" +
            "\n" +
            "  portal_id    INT                NOT NULL,\n" +
            "  code         VARCHAR(255)       NOT NULL,\n" +
            "  display_name VARCHAR(255)       NOT NULL,\n" +
            "\n" +
            "  UNIQUE (portal_id, code),\n" +
            "  FOREIGN KEY (portal_id) REFERENCES portals (id)\n" +
            "    ON DELETE CASCADE\n" +
            ");",
            "CREATE INDEX tariff_links_by_code\n" +
            "  ON tariff_links (code);"
        };

        // One Statement is reused for every DDL string. If a statement fails, the loop stops, and
        // tables created before the failure stay in place because MySQL commits DDL implicitly.
        try (Statement statement = this.connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    private void moveData() throws SQLException {
        // Portals go first because messages, properties, schedules, tariffs and links all carry
        // foreign keys to portals and reuse the old portal ids.
        this.movePortals();
        this.moveProperties();
        this.moveMessages();
        this.moveTariffs();
        // Schedules must exist with their old ids before portal_resources and resource_links copy
        // SCHEDULE_ID values that reference them.
        this.prepareSchedules();
        this.movePortalResources();
        // resource_links only copies rows whose resource already exists in resources, so
        // moveResources must run first.
        this.moveResources();
        this.moveResourceLinks();
        // Runs last because it rewrites schedule_id in both portal_resources and resource_links,
        // which must already be filled.
        this.privatizeSchedules();
    }

    private void dropOldTables() throws SQLException {
        String[] tables = new String[] {
            "PK_GENERATOR_TABLE",
            "MESSAGE",
            "TARIFF",
            "PROPERTY",
            "PORTAL_MODULE",
            "MODULE",
            "PORTAL_RESOURCE",
            "SCHEDULE",
            "RESOURCE",
            "PORTAL",
            "MIME_TYPE"
        };

        // Foreign key checks are turned off so the old tables can be dropped in this list order
        // even where they reference each other. The finally block turns checks back on even if a
        // drop fails.
        this.schemaEditor.setCheckForeignKeys(false);
        try {
            for (String tableName : tables) {
                this.schemaEditor.dropTable(tableName);
            }
        } finally {
            this.schemaEditor.setCheckForeignKeys(true);
        }
    }

    private void movePortals() throws SQLException {
        // Old PORTAL ids are kept so that PORTAL_ID columns copied later still match portals.id.
        this.execute("INSERT INTO portals (id, name, scope) SELECT ID, NAME, DOMAIN FROM PORTAL");
        // The default portal gets an empty scope. convertDomains keeps it empty, because splitting
        // "" yields one empty component and joining it gives "".
        this.execute("UPDATE portals SET scope = '' WHERE name = 'default'");
        // For example, a DOMAIN of "Hotspot.Local" becomes the scope "local/hotspot".
        this.convertDomains("portals");
    }

    private void moveProperties() throws SQLException {
        // Group ids reuse MODULE ids, so PROPERTY.MODULE_ID can be copied straight into
        // properties.group_id. The LEFT JOIN keeps modules with no PORTAL_MODULE row and gives
        // them a NULL portal_id. A module may appear in at most one PORTAL_MODULE row, because a
        // repeated m.ID would break the primary key.
        this.execute("INSERT INTO property_groups (id, portal_id, module_name)\n" +
                                     "  SELECT\n" +
                                     "    m.ID,\n" +
                                     "    pm.PORTAL_ID,\n" +
                                     "    m.NAME\n" +
                                     "  FROM MODULE m\n" +
                                     "    LEFT JOIN PORTAL_MODULE pm ON m.ID = pm.MODULE_ID\n" +
                                     "  ORDER BY m.ID");

        // Boolean values are converted to a latin1 character string before lower(), so, for
        // example, 'TRUE' is stored as 'true'.
        this.execute("UPDATE PROPERTY\n" +
                                     "SET VALUE = lower(convert(VALUE USING latin1))\n" +
                                     "WHERE TYPE = 'java.lang.Boolean'");
        // Thousands separators are removed from numeric values, so '1,000' becomes '1000'.
        this.execute("UPDATE PROPERTY\n" +
                                     "SET VALUE = replace(VALUE, ',', '')\n" +
                                     "WHERE TYPE IN ('java.lang.Integer', 'java.lang.Long')");
        // NULL values are skipped because properties.value is NOT NULL. CHANGE_TIME becomes the
        // updated timestamp.
        this.execute("INSERT INTO properties (group_id, name, value, updated)\n" +
                                     "  SELECT MODULE_ID, NAME, VALUE, CHANGE_TIME FROM PROPERTY WHERE VALUE IS NOT NULL " );

        // Merges every redirect.page* property of a group into one JSON array of quoted strings.
        // For example, the values a and b become ["a","b"], and updated takes the newest of their
        // times.
        this.execute("INSERT INTO properties (group_id, name, value, updated)\n" +
            "SELECT\n" +
            "  group_id,\n" +
            "  'redirectPages',\n" +
            "  concat('[', group_concat(concat('\"', value, '\"')), ']'),\n" +
            "  max(updated)\n" +
            "FROM properties\n" +
            "WHERE name LIKE 'redirect.page%'\n" +
            "GROUP BY group_id");
        // The merged row named 'redirectPages' is kept, because the literal dot in
        // 'redirect.page%' does not match its 'P'.
        this.execute("DELETE FROM properties WHERE name LIKE 'redirect.page%'");

        // Unlike redirect pages, these values are joined without quotes, so each destination value
        // must already be JSON text. Two object values give [{...},{...}].
        this.execute("INSERT INTO properties (group_id, name, value, updated)\n" +
            "SELECT\n" +
            "  group_id,\n" +
            "  'destinations',\n" +
            "  concat('[', group_concat(value), ']'),\n" +
            "  max(updated)\n" +
            "FROM properties\n" +
            "WHERE name LIKE 'destination.%'\n" +
            "GROUP BY group_id");
        // 'destinations' has no dot after 'destination', so only the original per-destination rows
        // are removed.
        this.execute("DELETE FROM properties WHERE name LIKE 'destination.%'");

        // Removes the listed keys and any key that starts with 'pcrf.' and ends with 'Uri'.
        this.execute("DELETE FROM properties\n" +
                                     "WHERE name IN (\n" +
                                     "  'portal.reinit.user', 'portal.reinit.password',\n" +
                                     "  'portal.component.permission', 'portal.url',\n" +
                                     "  'notification.client.file', 'notification.client.protocol', 'ngw.clients',\n" +
                                     "  'db.urlFormat', 'db.driver', 'db.validationQuery', 'db.timeBetweenEvictionRunsMillis',\n" +
                                     "  'pcrf.url', 'wificab.url'\n" +
                                     ") OR name LIKE 'pcrf.%Uri'");
        // Groups with no portal survive only for the listed modules. Deleting a group also removes
        // its properties through ON DELETE CASCADE.
        this.execute("DELETE FROM property_groups\n" +
                                     "WHERE portal_id IS NULL\n" +
                                     "      AND module_name NOT IN (\n" +
                                     "  'epadmin', 'alert', 'nbi', 'notification', 'payment', 'bras', 'pcrf', 'wifiCab', 'esia'\n" +
                                     ");");
    }

    private void moveMessages() throws SQLException {
        // Empty messages are not copied. The ORDER BY only fixes the insert order.
        this.execute("INSERT INTO messages (portal_id, lang, name, text)\n" +
                                     "  SELECT\n" +
                                     "    PORTAL_ID,\n"+
                                     "    LOCALE,\n" +
                                     "    MSG_KEY,\n" +
                                     "    MESSAGE\n" +
                                     "  FROM MESSAGE\n" +
                                     "  WHERE length(MESSAGE) > 0\n" +
                                     "  ORDER BY PORTAL_ID, LOCALE, MSG_KEY");
        // Keeps only the listed keys. The redirect banner and redirect URL steps later read the
        // old MESSAGE table, so this delete does not affect them.
        this.execute("DELETE FROM messages\n" +
                                     "WHERE name NOT IN (\n" +
                                     "  'site.title',\n" +
                                     "  'site.descr',\n" +
                                     "  'sms.msg.template',\n" +
                                     "  'portal.index.auth_button.label',\n" +
                                     "  'portal.index.register_button',\n" +
                                     "  'portal.index.name_field.label',\n" +
                                     "  'portal.index.password_field.label',\n" +
                                     "  'portal.index.auth_form.title',\n" +
                                     "  'site.index.advertising.approval'\n" +
                                     ");"
        );
    }

    private void moveTariffs() throws SQLException {
        // The UNIQUE (portal_id, code) constraint needs TARIFF to have no repeated (PORTAL_ID,
        // TARIFF_CODE) pair, or this insert fails.
        this.execute("INSERT INTO tariff_links (portal_id, code, display_name)\n" +
                                     "  SELECT\n" +
                                     "    PORTAL_ID,\n" +
                                     "    TARIFF_CODE,\n" +
                                     "    TITLE\n" +
                                     "  FROM TARIFF");
    }

    private void prepareSchedules() throws SQLException {
        // With NO_AUTO_VALUE_ON_ZERO, a SCHEDULE row with ID 0 keeps id 0 instead of getting the
        // next auto-increment value. The mode is appended to the session and stays set for the
        // rest of the session.
        this.execute("SET SESSION SQL_MODE = concat((SELECT @@SESSION.sql_mode), ',NO_AUTO_VALUE_ON_ZERO')");
        // Old ids are kept so copied SCHEDULE_ID references stay valid. For now every schedule is
        // owned by the portal named 'default', and privatizeSchedules later gives other portals
        // their own copies.
        this.execute("INSERT INTO schedules (id, portal_id, name, spans)\n" +
                                     "  SELECT\n" +
                                     "    ID,\n" +
                                     "    (SELECT id\n" +
                                     "     FROM portals\n" +
                                     "     WHERE name = 'default'),\n" +
                                     "    NAME,\n" +
                                     "    SPANS\n" +
                                     "  FROM SCHEDULE");
        this.upgradeSchedules();
    }

    private void upgradeSchedules() throws SQLException {
        // Rewrites each spans JSON in place. Day keys "0" to "6" move to "1" to "7", and each span
        // end grows by 60, capped at 1440. For example, {"0":[[480,1020]]} becomes
        // {"1":[[480,1080]]}, and a span [1400,1439] becomes [1400,1440].
        try (Statement statement = this.connection.createStatement();
             PreparedStatement updateStat = this.connection.prepareStatement("UPDATE schedules SET spans = ? WHERE id = ?")) {
            // The rows are read through one Statement and updated through the separate
            // PreparedStatement, so the open ResultSet is not reused for the updates.
            try (ResultSet rs = statement.executeQuery("SELECT id, spans FROM schedules")) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    String spans = rs.getString(2);
                    JSONObject srcJson = new JSONObject(spans);
                    JSONObject dstJson = new JSONObject();
                    // Keys outside "0" to "6" are dropped. A day with no array gets no key in the
                    // new object, and append creates the array on first use.
                    for (int i = 0; i < 7; i++) {
                        JSONArray dayJson = srcJson.optJSONArray(Integer.toString(i));
                        if (dayJson != null) {
                            for (Object obj : dayJson) {
                                // Each span must be a JSON array whose first two elements are
                                // integers. Any other element fails the cast or getInt and aborts
                                // the upgrade.
                                JSONArray spanJson = (JSONArray) obj;
                                int start = spanJson.getInt(0);
                                int end = spanJson.getInt(1);
                                JSONArray newSpan = new JSONArray()
                                    .put(start)
                                    .put(Math.min(end + 60, 1440));
                                dstJson.append(Integer.toString(i + 1), newSpan);
                            }
                        }
                    }
                    updateStat.setString(1, dstJson.toString());
                    updateStat.setInt(2, id);
                    updateStat.execute();
                }
            }
        }
    }

    private void movePortalResources() throws SQLException {
        // Copies resources that are not images, have content and do not use the alias 'mac-error'
        // into portal_resources, with the content stored inline. Image resources go to resources
        // in moveResources instead.
        this.execute("INSERT INTO portal_resources (portal_id, link_name, lang, schedule_id, mime_type, content, updated)\n" +
                                     "  SELECT\n" +
                                     "    PORTAL_ID,\n" +
                                     "    ALIAS,\n" +
                                     "    LOCALE,\n" +
                                     "    SCHEDULE_ID,\n" +
                                     "    TYPE,\n" +
                                     "    CONTENT,\n" +
                                     "    DATE\n" +
                                     "  FROM RESOURCE r\n" +
                                     "    JOIN PORTAL_RESOURCE pr ON r.ID = pr.RESOURCE_ID\n" +
                                     "    JOIN MIME_TYPE mt ON r.MIME_TYPE_ID = mt.ID\n" +
                                     "  WHERE substring_index(mt.TYPE, '/', 1) <> 'image' AND pr.ALIAS <> 'mac-error' AND r.CONTENT IS NOT NULL");
        // In LIKE, '_' matches exactly one character, so 'page1' becomes 'custom-page' while
        // 'page12' is left as it is.
        this.execute("UPDATE portal_resources\n" +
                                     "SET link_name = 'custom-page'\n" +
                                     "WHERE link_name LIKE 'page_'");
        // The bottom banner text becomes a plain-text resource per portal and locale. No schedule
        // is given, and updated takes its default.
        this.execute("INSERT INTO portal_resources (portal_id, link_name, lang, mime_type, content)\n" +
            "  SELECT\n" +
            "    PORTAL_ID,\n" +
            "    'redirect-url-banner-bottom',\n" +
            "    LOCALE,\n" +
            "    'text/plain',\n" +
            "    MESSAGE\n" +
            "  FROM MESSAGE\n" +
            "  WHERE MSG_KEY = 'redirect.banner.bottom'");
        this.moveRedirectUrl();
    }

    private void moveRedirectUrl() throws SQLException {
        // The SELECT on schedules inserts one row per schedule with the given name, and none if no
        // schedule has that name. At this point every schedule belongs to the default portal, so
        // names are matched across the whole table.
        String insertSql = "INSERT INTO portal_resources (portal_id, lang, link_name, schedule_id, mime_type, content)\n" +
            "  SELECT\n" +
            "    ?,\n" +
            "    ?,\n" +
            "    'redirect-url-main',\n" +
            "    id,\n" +
            "    'text/plain',\n" +
            "    ?\n" +
            "  FROM schedules WHERE name = ?";

        try (Statement statement = this.connection.createStatement();
             PreparedStatement insertStat = this.connection.prepareStatement(insertSql)) {
            String sql = "SELECT PORTAL_ID, LOCALE, MESSAGE FROM MESSAGE WHERE MSG_KEY = 'site.redirect'";
            try (ResultSet rs = statement.executeQuery(sql)) {
                while (rs.next()) {
                    int portalId = rs.getInt(1);
                    String lang = rs.getString(2);
                    String message = rs.getString(3);
                    // An empty message is logged and skipped, because it cannot be parsed as JSON.
                    if (message.isEmpty()) {
                        logger.warn("Empty redirect URL in portal %d", portalId);
                        continue;
                    }
                    Map<String, String> urlBySchedule = new HashMap<>();
                    // Expects {"default": url, "schedule": {key: {"name": ..., "url": ...}}}. If
                    // "default" is missing, optString gives "", which is still inserted for the
                    // schedule named 'default'. Later entries with the same schedule name
                    // overwrite earlier ones in the map.
                    JSONObject json = new JSONObject(message);
                    urlBySchedule.put("default", json.optString("default"));
                    JSONObject byScheduleJson = json.optJSONObject("schedule");
                    if (byScheduleJson != null) {
                        for (String key : byScheduleJson.keySet()) {
                            JSONObject scheduleJson = byScheduleJson.getJSONObject(key);
                            urlBySchedule.put(scheduleJson.getString("name"), scheduleJson.getString("url"));
                        }
                    }

                    // Rows tied to the 'default' schedule are set to a NULL schedule later, in
                    // privatizeSchedules.
                    for (Map.Entry<String, String> entry : urlBySchedule.entrySet()) {
                        insertStat.setInt(1, portalId);
                        insertStat.setString(2, lang);
                        insertStat.setString(3, entry.getValue());
                        insertStat.setString(4, entry.getKey());
                        insertStat.execute();
                    }
                }
            }
        }
    }

    private void moveResources() throws SQLException {
        // Image resources keep their old ids so that moveResourcesContent can join resources back
        // to RESOURCE. size is length(CONTENT), which MySQL counts in bytes. chunk_size 262144
        // matches the step moveResourcesContent uses. preview is left NULL.
        this.execute("INSERT INTO resources (id, scope, file_name, description, mime_type, size, chunk_size, metadata, created)\n" +
                                     "  SELECT\n" +
                                     "    r.ID,\n" +
                                     "    r.DOMAIN,\n" +
                                     "    r.NAME,\n" +
                                     "    ifnull(r.DESCRIPTION, ''),\n" +
                                     "    mt.TYPE,\n" +
                                     "    length(r.CONTENT),\n" +
                                     "    262144,\n" +
                                     "    '{}',\n" +
                                     "    r.DATE\n" +
                                     "  FROM RESOURCE r\n" +
                                     "    JOIN MIME_TYPE mt ON r.MIME_TYPE_ID = mt.ID\n" +
                                     "  WHERE substring_index(mt.TYPE, '/', 1) = 'image' AND r.CONTENT IS NOT NULL");
        this.moveResourcesContent();
        // Scopes are converted only after the content copy, which joins on id and not on scope.
        this.convertDomains("resources");
    }

    private void moveResourcesContent() throws SQLException {
        try (Statement statement = this.connection.createStatement();
             PreparedStatement insertStat = this.connection.prepareStatement("INSERT INTO resource_chunks (resource_id, start_offset, data) SELECT ID, ?, substr(CONTENT, ?, ?) FROM RESOURCE WHERE ID = ?")) {
            // Joining on id limits the copy to the image rows that moveResources created.
            try (ResultSet rs = statement.executeQuery("SELECT dst.id, length(src.CONTENT) FROM resources dst JOIN RESOURCE src ON src.ID = dst.id")) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    int size = rs.getInt(2);
                    for (int offset = 0; offset < size; offset += 262144) {
                        insertStat.setInt(1, offset);
                        insertStat.setInt(2, offset + 1);
                        insertStat.setInt(3, 262144);
                        insertStat.setInt(4, id);
                        insertStat.execute();
                    }
                }
            }
        }
    }

    private void moveResourceLinks() throws SQLException {
        // Only links whose resource was copied into resources are kept. The name is the alias up
        // to the first dot, so 'logo.png' becomes 'logo'. The ORDER BY decides which order the new
        // auto-increment ids follow.
        this.execute("INSERT INTO resource_links (resource_id, portal_id, name, lang, schedule_id)\n" +
                                     "  SELECT\n" +
                                     "    RESOURCE_ID,\n" +
                                     "    PORTAL_ID,\n" +
                                     "    substring_index(ALIAS, '.', 1) name,\n" +
                                     "    LOCALE,\n" +
                                     "    SCHEDULE_ID\n" +
                                     "  FROM PORTAL_RESOURCE pr\n" +
                                     "  WHERE (SELECT count(*)\n" +
                                     "         FROM resources\n" +
                                     "         WHERE id = RESOURCE_ID) > 0 AND pr.ALIAS <> 'mac-error'\n" +
                                     "  ORDER BY PORTAL_ID, LOCALE, name, SCHEDULE_ID");
        // The Java "\\_" becomes SQL '\_', a literal underscore. The pattern therefore matches
        // 'page', one character and then '_image_', as in 'page1_image_top'.
        this.execute("UPDATE resource_links\n" +
                                     "SET name = 'custom-page-img'\n" +
                                     "WHERE name LIKE 'page_\\_image\\_%'");
        // Runs after the custom-page rename, so those names no longer contain '_image_'. Other
        // names keep the text before their first underscore plus '-img', so 'banner_image_1'
        // becomes 'banner-img'.
        this.execute("UPDATE resource_links dst\n" +
                                     "  JOIN resource_links src ON src.id = dst.id\n" +
                                     "SET dst.name = concat(substring_index(src.name, '_', 1), '-img')\n" +
                                     "WHERE dst.name LIKE '%\\_image\\_%'");
    }

    /**
     * UpgradeImpossibleException is thrown when no schedule is named 'default'. The ResultSet is
     * closed together with its Statement.
     */
    private int findDefaultSchedule() throws SQLException {
        try (Statement statement = this.connection.createStatement()) {
            ResultSet rs = statement.executeQuery("SELECT id FROM schedules WHERE name = 'default' LIMIT 1");
            if (rs.next()) {
                return rs.getInt(1);
            }
        }
        throw new UpgradeImpossibleException("Unable to find schedule with name 'default'");
    }

    private void privatizeSchedules() throws SQLException {
        // Links are pointed away from the default schedule before it is deleted. Deleting it first
        // would remove those links through ON DELETE CASCADE.
        int defaultScheduleId = this.findDefaultSchedule();

        this.execute("UPDATE portal_resources SET schedule_id = NULL WHERE schedule_id = " + defaultScheduleId);
        this.execute("UPDATE resource_links SET schedule_id = NULL WHERE schedule_id = " + defaultScheduleId);
        this.execute("DELETE FROM schedules WHERE id = " + defaultScheduleId);

        // Makes one copy of a schedule under each non-default portal that uses it from either link
        // table. UNION DISTINCT keeps a portal that uses the same schedule in both tables from
        // getting two copies.
        this.execute("INSERT INTO schedules (portal_id, name, spans)\n" +
                                     "SELECT l.portal_id, s.name, s.spans\n" +
                                     "FROM (\n" +
                                     "       SELECT\n" +
                                     "         portal_id,\n" +
                                     "         schedule_id\n" +
                                     "       FROM portal_resources\n" +
                                     "       UNION DISTINCT\n" +
                                     "       SELECT\n" +
                                     "         portal_id,\n" +
                                     "         schedule_id\n" +
                                     "       FROM resource_links) l\n" +
                                     "  JOIN schedules s ON schedule_id = s.id\n" +
                                     "WHERE l.portal_id <> (SELECT id\n" +
                                     "                    FROM portals\n" +
                                     "                    WHERE name = 'default')\n" +
                                     "      AND l.schedule_id IS NOT NULL");

        // Points each link to the schedule with the same name owned by its own portal. For the
        // default portal this is the original schedule, so those links keep their ids.
        this.execute("UPDATE resource_links r\n" +
                                     "  JOIN schedules src ON r.schedule_id = src.id\n" +
                                     "  JOIN schedules dst ON src.name = dst.name AND dst.portal_id = r.portal_id\n" +
                                     "SET schedule_id = dst.id");
        this.execute("UPDATE portal_resources r\n" +
                                     "  JOIN schedules src ON r.schedule_id = src.id\n" +
                                     "  JOIN schedules dst ON src.name = dst.name AND dst.portal_id = r.portal_id\n" +
                                     "SET schedule_id = dst.id");
    }

    /**
     * All ids and scopes are read into a map first, so the query's ResultSet is closed before the
     * updates run as one batch. The table name is joined into the SQL, so it must be a fixed table
     * name with id and scope columns.
     */
    private void convertDomains(String table) throws SQLException {
        Map<Integer, String> domains = new HashMap<>();
        try (Statement statement = this.connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT id, scope FROM " + table)) {
            while (rs.next()) {
                domains.put(rs.getInt(1), rs.getString(2));
            }
        }

        try (PreparedStatement domainStatement = this.connection.prepareStatement("UPDATE " + table + " SET scope = ? WHERE id = ?")) {
            for (Map.Entry<Integer, String> entry : domains.entrySet()) {
                Integer id = entry.getKey();
                String domain = entry.getValue();
                domainStatement.setString(1, this.domainToScope(domain));
                domainStatement.setInt(2, id);
                domainStatement.addBatch();
            }
            domainStatement.executeBatch();
        }
    }

    private String domainToScope(String domain) {
        // The split is on a literal dot and trailing empty parts are dropped. For example, "A.B.c"
        // becomes "c/b/a", and "a.b." becomes "b/a".
        List<String> components = Arrays.asList(domain.toLowerCase(Locale.ROOT).split("\\."));
        Collections.reverse(components);
        return String.join("/", components);
    }

    /**
     * Each call opens its own Statement and closes it after executing.
     */
    private void execute(@MySQL String sql) throws SQLException {
        try (Statement statement = this.connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
