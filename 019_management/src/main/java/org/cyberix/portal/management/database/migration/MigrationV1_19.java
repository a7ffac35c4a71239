/*
 * Applies the 1.19 schema patches. Patch 0 renames schedules whose name repeats within a portal.
 * It adds a numeric suffix and checks each new name against an in-memory map of names already used
 * per portal. Patch 1 depends on that cleanup, since it adds a unique key on portal and name.
 * Patch 2 creates a video size property, and patch 3 inserts each ConfigProperties default into
 * every config-module property group.
 */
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
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;
import org.cyberix.portal.management.database.migration.tools.SchemaEditor;
import org.cyberix.portal.management.database.migration.tools.TableEditor;

@SuppressWarnings("ConstantConditions")
@Migration(major = 1, minor = 19)
public class MigrationV1_19 {

    /**
     * Longest name allowed once a suffix is added; longer results are cut by getNewScheduleName.
     */
    private static final int MAX_SCHEDULE_NAME_LENGTH = 100;

    @SuppressWarnings("ConstantConditions")
    @Patch(version = 0, description = "Make schedule name unique for each portal")
    public void updateSchedulesName(Connection connection) throws SQLException {

        String selectAllDistinctValues = "SELECT DISTINCT portal_id, name FROM schedules";
        try (Statement statement = connection.createStatement()) {
            // Collected before any rename so candidate names can be checked against every name a
            // portal already uses, without a query per candidate.
            Map<Integer, List<String>> portalScheduleNameMap = new HashMap<>();
            ResultSet rsSelectAllDistinctValues = statement.executeQuery(
                selectAllDistinctValues
            );
            while (rsSelectAllDistinctValues.next()) {
                int portalId = rsSelectAllDistinctValues.getInt("portal_id");
                String scheduleName = rsSelectAllDistinctValues.getString("name");
                List<String> scheduleNamelist = portalScheduleNameMap.getOrDefault(
                    portalId,
                    new ArrayList<>()
                );
                scheduleNamelist.add(scheduleName);
                portalScheduleNameMap.put(portalId, scheduleNamelist);
            }

            // select only repeated schedule names
            String querySelect =
                "SELECT portal_id, name FROM schedules GROUP BY portal_id, name HAVING COUNT(name) > 1";
            String querySelectScheduleId = "SELECT id FROM schedules WHERE portal_id = ? AND name = ?";
            String queryUpdate = "UPDATE schedules SET name = ? WHERE id = ?";
            // Running a new query on the same statement closes the first result set, which has
            // been fully read by this point.
            ResultSet rsSelect = statement.executeQuery(querySelect);
            while (rsSelect.next()) {
                int portalId = rsSelect.getInt("portal_id");
                String scheduleName = rsSelect.getString("name");
                PreparedStatement stSelectScheduleId = connection.prepareStatement(
                    querySelectScheduleId
                );
                stSelectScheduleId.setInt(1, portalId);
                stSelectScheduleId.setString(2, scheduleName);
                ResultSet rsSelectScheduleId = stSelectScheduleId.executeQuery();
                // Skipping the first row lets one schedule of each duplicate group keep its name.
                // The query has no ORDER BY, so the database decides which row that is.
                rsSelectScheduleId.next();

                // Example: portal 7 has "Night" three times and already has "Night_1". The second
                // row tries Night_1, finds it taken and becomes Night_2. The third row starts at
                // suffix 3 and becomes Night_3.
                int suffix = 1;
                while (rsSelectScheduleId.next()) {
                    int scheduleId = rsSelectScheduleId.getInt("id");
                    String newScheduleName = getNewScheduleName(scheduleName, suffix);
                    while (
                        checkScheduleNameExists(
                            newScheduleName,
                            portalId,
                            portalScheduleNameMap
                        )
                    ) {
                        newScheduleName = getNewScheduleName(scheduleName, ++suffix);
                    }
                    PreparedStatement stUpdate = connection.prepareStatement(
                        queryUpdate
                    );
                    stUpdate.setString(1, newScheduleName);
                    stUpdate.setInt(2, scheduleId);
                    stUpdate.executeUpdate();
                    stUpdate.close();
                    // Moves the suffix past the name just taken, so the next row in the group
                    // starts its search from there.
                    suffix++;
                }
                stSelectScheduleId.close();
            }
        }
    }

    @Patch(
        version = 1, description = "Make portal id and schedule name fields pair unique")
    public void updateSchedulesTable(Connection connection) throws SQLException {
        SchemaEditor editor = new SchemaEditor(connection);
        TableEditor schedulesTableEditor = editor.editTable("schedules");
        // This only succeeds once patch 0 has removed repeated names; otherwise existing rows
        // would break the new unique pair.
        schedulesTableEditor.addUnique("portal_id", "name");
    }

    @Patch(version = 2, description = "Add video file size limit")
    public void addVideoFileSizeLimit(Connection connection) throws SQLException {
        MigrationHelper migrator = new MigrationHelper(connection);
        // Creates the property with 50 as its initial value.
        migrator.createProperty(EpcProperties.VIDEO_MAX_SIZE, Module.CONSTRUCTOR, 50);
    }

    @Patch(version = 3, description = "Add default portal properties for each portal")
    public void addAllProperties(Connection connection) throws SQLException {
        // For each bound name and value, the SELECT yields one row per config-module property
        // group. INSERT IGNORE skips rows the database rejects as duplicate keys, so values a
        // group already has are kept.
        String query =
            "INSERT IGNORE INTO properties(group_id, name, value) "
                + "SELECT id, ?, ? "
                + "FROM property_groups "
                + "WHERE module_name = 'config-module'";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (Field field : ConfigProperties.class.getDeclaredFields()) {
                try {
                    // Reads each field as static, passing null for the instance, and casts the
                    // value to Property.
                    Property property = (Property) field.get(null);
                    // Properties without a default are left out, so no row is written for them.
                    if (property.getDefaultValue() != null) {
                        statement.setString(1, property.getName());
                        statement.setBytes(2, property.write(property.getDefaultValue()));
                        statement.addBatch();
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(
                        "Failed to get ConfigProperties class fields", e);
                }
            }
            // All batched pairs are sent together after every field has been read.
            statement.executeBatch();
        }
    }

    private boolean checkScheduleNameExists(
        String newName, int portalId, Map<Integer, List<String>> schedulesNameMap) {
        // The portal comes from the same schedules table read in the first pass, so its list is
        // present.
        List<String> list = schedulesNameMap.get(portalId);
        if (list.contains(newName)) {
            return true;
        } else {
            // Adding the name reserves it, so later candidates in the same portal see it as taken.
            list.add(newName);
            schedulesNameMap.put(portalId, list);
            return false;
        }
    }

    private String getNewScheduleName(String name, int suffix) {
        String addedCharacters = '_' + String.valueOf(suffix);
        // Example: a 99-character name with "_1" totals 101, which is over 100. The name is cut to
        // its first 50 characters plus "_1", giving 52. The caller still checks the result for
        // clashes.
        if ((name.length() + addedCharacters.length()) > MAX_SCHEDULE_NAME_LENGTH) {
            return name.substring(0, 50) + addedCharacters;
        }
        return name + addedCharacters;
    }
}
