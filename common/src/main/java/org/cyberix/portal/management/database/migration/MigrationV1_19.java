package org.cyberix.portal.management.database.migration;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;
import org.cyberix.portal.management.database.migration.tools.SchemaEditor;
import org.cyberix.portal.management.database.migration.tools.TableEditor;

/**
 * Updates to version 1.19
 */
@Migration(major = 1, minor = 19)
public class MigrationV1_19 {

    /**
     * Upper bound on the length of a renamed schedule name; getNewScheduleName shortens the base
     * name when adding the suffix would go past it.
     */
    private static final int MAX_SCHEDULE_NAME_LENGTH = 100;

    /**
     * This patch updates names of schedules to make them unique for each portal.
     * Not unique names are updated by pattern: "{$scheduleName}_{$suffix}".
     * Suffix is integer number and by default it equals to 1.
     * If new updated name already exists, then we increment suffix until the name becomes unique.
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 0, description = "Make schedule name unique for each portal")
    public void updateSchedulesName(Connection connection) throws SQLException {
        // The unique pair added by patch 1 can only be applied once this patch has renamed every
        // duplicate, so the patch order matters.
        try (Statement statement = connection.createStatement()) {
            // Every existing name per portal, taken before any rename, so a generated name never
            // matches a schedule that is already there.
            Map<Integer, List<String>> portalScheduleNameMap = new HashMap<>();
            String selectAllDistinctValues = "SELECT DISTINCT portal_id, name FROM schedules";
            ResultSet rsSelectAllDistinctValues =
                    statement.executeQuery(selectAllDistinctValues);
            while (rsSelectAllDistinctValues.next()) {
                int portalId = rsSelectAllDistinctValues.getInt("portal_id");
                String scheduleName = rsSelectAllDistinctValues.getString("name");
                // getOrDefault with put below groups the names by portal, one list per portal id.
                List<String> scheduleNamelist =
                        portalScheduleNameMap.getOrDefault(portalId, new ArrayList<>());

                scheduleNamelist.add(scheduleName);
                portalScheduleNameMap.put(portalId, scheduleNamelist);
            }

            // Only (portal, name) pairs that occur more than once are renamed; unique names are
            // left untouched.
            String querySelect =
                    "SELECT portal_id, name FROM schedules GROUP BY portal_id, name"
                    + " HAVING COUNT(name) > 1";
            String querySelectScheduleId =
                    "SELECT id FROM schedules WHERE portal_id = ? AND name = ?";
            String queryUpdate = "UPDATE schedules SET name = ? WHERE id = ?";

            // Reusing the statement closes the first result set, which has already been read to
            // the end.
            ResultSet rsSelect = statement.executeQuery(querySelect);
            while (rsSelect.next()) {
                int portalId = rsSelect.getInt("portal_id");
                String scheduleName = rsSelect.getString("name");

                // The query has no ORDER BY, so whichever row the database returns first keeps the
                // original name.
                PreparedStatement stSelectScheduleId =
                        connection.prepareStatement(querySelectScheduleId);
                stSelectScheduleId.setInt(1, portalId);
                stSelectScheduleId.setString(2, scheduleName);

                ResultSet rsSelectScheduleId = stSelectScheduleId.executeQuery();
                //Skip first result (we shouldn't update schedule's name)
                rsSelectScheduleId.next();

                // The suffix restarts at 1 for each duplicated name. Example: three rows named
                // "Night" give "Night", "Night_1" and "Night_2".
                int suffix = 1;
                while (rsSelectScheduleId.next()) {
                    int scheduleId = rsSelectScheduleId.getInt("id");

                    String newScheduleName = getNewScheduleName(scheduleName, suffix);
                    // If "Night_1" already exists, the suffix keeps climbing until a free name is
                    // found. The check also reserves that name in the map.
                    while (
                        checkScheduleNameExists(newScheduleName, portalId, portalScheduleNameMap)
                    ) {
                        suffix++;
                        newScheduleName = getNewScheduleName(scheduleName, suffix);
                    }

                    try (PreparedStatement stUpdate = connection.prepareStatement(queryUpdate)) {
                        stUpdate.setString(1, newScheduleName);
                        stUpdate.setInt(2, scheduleId);
                        stUpdate.executeUpdate();
                    }

                    // Moves past the suffix just used, so the next duplicate in the same group
                    // starts searching from a higher number.
                    suffix++;
                }
                stSelectScheduleId.close();
            }
        }
    }

    /**
     * This patch updates schedules table,
     * making unique each combination of portal id and schedule name fields.
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 1, description = "Make portal id and schedule name fields pair unique")
    public void updateSchedulesTable(Connection connection) throws SQLException {
        SchemaEditor editor = new SchemaEditor(connection);
        TableEditor schedulesTableEditor = editor.editTable("schedules");
        schedulesTableEditor.addUnique("portal_id", "name");
    }

    /**
     * This patch adds new video file size limit property.
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 2, description = "Add video file size limit")
    public void addVideoFileSizeLimit(Connection connection) throws SQLException {
        MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));
        migrator.createProperty(EpcProperties.VIDEO_MAX_SIZE, Module.CONSTRUCTOR, 50);
    }

    /**
     * This patch fills properties table with default values
     * from {@link org.cyberix.portal.core.property.modules.ConfigProperties}
     * for each property group of the config module.
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 3, description = "Add default portal properties for each portal")
    public void addAllProperties(Connection connection) throws SQLException {
        // INSERT IGNORE skips rows that conflict with a key, so property values already present
        // for a group are kept. The SELECT adds one row for every config-module property group.
        String query =
                "INSERT IGNORE INTO properties(group_id, name, value)"
                + " SELECT id, ?, ? FROM property_groups WHERE module_name = 'config-module'";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            // Each declared field is read as a static Property; get(null) works only on static
            // fields.
            for (Field field : ConfigProperties.class.getDeclaredFields()) {
                try {
                    Property property = (Property) field.get(null);
                    // Properties without a default value are not inserted.
                    if (property.getDefaultValue() != null) {
                        statement.setString(1, property.getName());
                        // The value is stored in the serialized form produced by the property
                        // itself.
                        statement.setBytes(2, property.write(property.getDefaultValue()));
                        statement.addBatch();
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("Failed to get ConfigProperties class fields", e);
                }
            }
            // One batch of inserts, one entry per property that has a default.
            statement.executeBatch();
        }
    }

    /**
     * This patch updates portal resources in database with changing links.
     * Replace {@code portal/download/shared/default} with
     * the {@code download/shared/default} for field 'content' in columns with
     * {@code access-denied} link name
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 4, description = "Update portal resources")
    public void updatePortalResources(Connection connection) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            // Content is binary, so it is converted to utf8 text for REPLACE and cast back to
            // BINARY. Only src attributes that begin with the old path prefix change.
            String query =
                    "UPDATE portal_resources"
                    + " SET content = CAST(REPLACE(CONVERT(content USING utf8),"
                    + "         'src=\"portal/download/shared/default',"
                    + "         'src=\"download/shared/default')"
                    + "   AS BINARY)"
                    + "WHERE link_name = 'access-denied'";
            stat.execute(query);
        }
    }

    /**
     * This patch adds polls support.
     * Firstly, it changes poll database schema:
     * - creates {@code polls} table with name, scope and lang as unique set
     * - clears {@code poll_links} table
     * - drops {@code name} and {@code scope} in {@code poll_links} table
     * and adds foreign key to {@code polls} table
     * - creates {@code poll_stat_session}, {@code poll_stat_count},
     * {@code poll_stat_option} and {@code poll_stat_text} tables
     *
     * Lastly, it removes Polly module from database
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 5, description = "Polls support")
    public void addPollsSupport(Connection connection) throws SQLException {
        // The schema is created before the Polly module is removed.
        createPollSchema(connection);
        deletePollyModule(connection);
    }

    /**
     * Has a side effect. A name that is not found is added to the portal's list, so later calls
     * treat it as taken. The portal is always in the map, because only portals read in the first
     * query get here.
     */
    private boolean checkScheduleNameExists(String newName, int portalId,
            Map<Integer, List<String>> schedulesNameMap) {
        List<String> list = schedulesNameMap.get(portalId);
        if (list.contains(newName)) {
            return true;
        }
        list.add(newName);
        schedulesNameMap.put(portalId, list);
        return false;
    }

    private String getNewScheduleName(String name, int suffix) {
        String addedCharacters = "_" + suffix;
        // An over-long name is cut to its first 50 characters, not 100 minus the suffix. Example:
        // a 99-character name with suffix 1 gives 99 + 2 = 101 > 100, so the result is 50
        // characters plus "_1", 52 in total.
        if (addedCharacters.length() + name.length() > MAX_SCHEDULE_NAME_LENGTH) {
            return name.substring(0,
                    MAX_SCHEDULE_NAME_LENGTH - 50) + addedCharacters;
        }
        return name + addedCharacters;
    }

    /**
     * Creates poll database tables and indexes
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    private void createPollSchema(Connection connection) throws SQLException {
        // The batch runs in array order. polls must exist before the foreign keys that point to
        // it, and poll_stat_session before the option and text tables that reference it.
        String queries[] = {
                "CREATE TABLE polls (\n"
                + "    id        INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,\n"
                + "    name      VARCHAR(255) NOT NULL,\n"
                + "    scope     VARCHAR(255) NOT NULL,\n"
                + "    lang      VARCHAR(5)   NOT NULL,\n"
                + "    questions TEXT         NOT NULL,\n"
                + "    greeting  VARCHAR(512) NOT NULL,\n"
                + "    updated   TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                + "    UNIQUE (name, scope, lang)\n"
                + ")",
                "TRUNCATE TABLE poll_links",
                "ALTER TABLE poll_links \n"
                + " DROP COLUMN name,\n"
                + " DROP COLUMN scope,\n"
                + " ADD FOREIGN KEY (poll_id) REFERENCES polls (id) ON DELETE CASCADE",
                "CREATE TABLE poll_stat_session (\n"
                + "    id         INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,\n"
                + "    user       VARCHAR(64)  NOT NULL,\n"
                + "    poll_id    INT          NOT NULL,\n"
                + "    timestamp  TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP,\n"
                + "    UNIQUE (user, poll_id),\n"
                + "    FOREIGN KEY (poll_id) REFERENCES polls (id) ON DELETE CASCADE\n"
                + ")",
                "CREATE TABLE poll_stat_count (\n"
                + "    poll_id     INT         NOT NULL,\n"
                + "    question_id INT         NOT NULL,\n"
                + "    count       INT         NOT NULL,\n"
                + "    PRIMARY KEY (poll_id, question_id),\n"
                + "    FOREIGN KEY (poll_id) REFERENCES polls (id) ON DELETE CASCADE\n"
                + ")",
                "CREATE INDEX poll_id_count_idx ON poll_stat_count (poll_id)",
                "CREATE TABLE poll_stat_option (\n"
                + "    id          INT         NOT NULL AUTO_INCREMENT PRIMARY KEY,\n"
                + "    session_id  INT         NOT NULL,\n"
                + "    poll_id     INT         NOT NULL,\n"
                + "    question_id INT         NOT NULL,\n"
                + "    option_id   INT         NOT NULL,\n"
                + "    FOREIGN KEY (session_id) REFERENCES poll_stat_session (id) ON DELETE CASCADE,\n"
                + "    FOREIGN KEY (poll_id)    REFERENCES polls (id)             ON DELETE CASCADE\n"
                + ")",
                "CREATE INDEX poll_answer_by_poll_id ON poll_stat_option (poll_id)",
                "CREATE TABLE poll_stat_text (\n"
                + "    id          INT          NOT NULL AUTO_INCREMENT PRIMARY KEY,\n"
                + "    session_id  INT          NOT NULL,\n"
                + "    poll_id     INT          NOT NULL,\n"
                + "    question_id INT          NOT NULL,\n"
                + "    text        VARCHAR(255) NOT NULL,\n"
                + "    FOREIGN KEY (session_id) REFERENCES poll_stat_session (id) ON DELETE CASCADE,\n"
                + "    FOREIGN KEY (poll_id)    REFERENCES polls (id)        ON DELETE CASCADE\n"
                + ")",
                "CREATE INDEX poll_id_text_idx ON poll_stat_text (poll_id)"
        };

        try (Statement statement = connection.createStatement()) {
            for (String query : queries) {
                statement.addBatch(query);
            }
            statement.executeBatch();
        }
    }

    /**
     * Removes polly module
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    private void deletePollyModule(Connection connection) throws SQLException {
        // Uses the same helper setup as the property patches.
        MigrationHelper migrator =
                new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));
        migrator.deleteModule(Module.POLLY.getStoredName());
    }
}
