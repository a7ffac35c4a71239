/*
 * Upgrades schema 29 to 30 by creating a SCHEDULE table and storing one default schedule in it.
 * Every PORTAL_RESOURCE link then carries a SCHEDULE_ID that references SCHEDULE and is part of
 * the link's primary key.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cyberix.portal.management.database.migration.tools.SchemaEditor;
import org.cyberix.portal.management.database.migration.tools.TableEditor;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchemaV29Migration implements MigrationLegacy {

    private final Connection connection;

    public SchemaV29Migration(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int upgrade(int fromVersion) throws SQLException {
        int sourceVersion = fromVersion;
        if (sourceVersion == 29) {
            SchemaEditor editor = new SchemaEditor(connection);
            editor.createTable(
                "SCHEDULE",
                "ID INT(11) NOT NULL,"
                + "NAME VARCHAR(255) NOT NULL,"
                + "SPANS blob,"
                + "PRIMARY KEY (ID),"
                + "UNIQUE (NAME)"
            );
            // The default row is written before SCHEDULE_ID and its foreign key are added, so
            // SCHEDULE already holds ID 0 when the constraint is created.
            addDefaultSchedule();

            TableEditor portalResourceTableEditor = editor.editTable("PORTAL_RESOURCE");
            portalResourceTableEditor.createColumn("SCHEDULE_ID", "INT(11)", "NOT NULL");
            portalResourceTableEditor.addForeignKey("SCHEDULE_ID", "SCHEDULE", "ID");
            // Adding SCHEDULE_ID to the key lets the same portal, alias, locale and resource
            // appear once per schedule.
            portalResourceTableEditor.changePrimaryKey(
                "PORTAL_ID, ALIAS, LOCALE, RESOURCE_ID, SCHEDULE_ID"
            );

            ++sourceVersion;
        }
        return sourceVersion;
    }

    private void addDefaultSchedule() throws SQLException {

        // Builds eight keys, "0" through "7", each mapping to the single range [0, 1440], giving
        // {"0":[[0,1440]],...,"7":[[0,1440]]}.
        JSONObject base = new JSONObject();
        for (int i = 0; i <= 7; i++) {
            JSONArray daySchedule = new JSONArray();
            JSONArray range = new JSONArray();
            range.put(0);
            range.put(1440);
            daySchedule.put(range);
            base.put(String.valueOf(i), daySchedule);
        }

        String sql = "INSERT INTO SCHEDULE (ID, NAME, SPANS) VALUES(?, ?, ?)";
        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            stat.setInt(1, 0);
            stat.setString(2, "default");
            // The JSON text is stored as UTF-8 bytes in the SPANS blob.
            stat.setBytes(3, base.toString().getBytes(StandardCharsets.UTF_8));
            stat.execute();
        }
    }

}
