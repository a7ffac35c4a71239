/*
 * Runs the steps from schema version 3500 through 3503 in order and finishes at 3600. Each block
 * increments the version, so the next block's check matches. A call at 3500 therefore runs all
 * three updates, while a call at 3502 runs only addNewGroup; any other value is returned
 * unchanged. The steps rewrite links in the access-denied page, rename a property, and create a
 * 'sats' property group with three default values.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.cyberix.portal.core.property.modules.SatsProperties;

/**
 * Обновление до версии БД 36
 */
public class SchemaV35Migration implements MigrationLegacy {

    private final Connection connection;

    /** Конструктор класса
     * @param connection соединение
     */
    public SchemaV35Migration(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int upgrade(int version) throws SQLException {

        // The checks are separate ifs rather than else-ifs, which lets one call fall through every
        // remaining step.
        if (version == 3500) {
            updatePortalResources();
            version++;
        }
        if (version == 3501) {
            updateProperties();
            version++;
        }
        if (version == 3502) {
            addNewGroup();
            version++;
        }
        // The last step changes no data; it only moves the numbering to the next major version.
        if (version == 3503) {
            version = 3600;
        }

        return version;
    }

    private void updatePortalResources() throws SQLException {
        try (Statement stat = connection.createStatement()) {
            // Content is converted to utf8 text so REPLACE can work on it, then cast back to
            // binary; only rows with link_name 'access-denied' change. For example
            // 'src="portal/download/default/a.png' becomes
            // 'src="portal/download/shared/default/a.png'.
            String query =
                    "UPDATE portal_resources SET content = CAST(REPLACE(REPLACE(CONVERT(content USING utf8), "
                            + "        'src=\"portal/download/default', "
                            + "        'src=\"portal/download/shared/default'), "
                            + "     'access-denied-image\"', "
                            + "     'access-denied-img\"') "
                            + "  AS BINARY) WHERE link_name = 'access-denied'";
            stat.execute(query);
        }
    }

    private void updateProperties() throws SQLException {
        try (Statement stat = connection.createStatement()) {
            // Only the name changes; the stored value is kept as it is.
            String query = "UPDATE properties SET name = 'accessList.mac' WHERE name = 'accessListParams'";
            stat.execute(query);
        }
    }

    /**
     * Inserts the group first, then reads its id back by module_name. If several 'sats' groups
     * exist, the first row returned receives the properties.
     */
    private void addNewGroup() throws SQLException {

        String insertNewGroup = "INSERT INTO property_groups (module_name) VALUES ('sats')";
        String selectNewGroup = "SELECT id from property_groups WHERE module_name='sats'";
        String insertNewProperty = "INSERT INTO properties (group_id, name, value) VALUES (?,?,?)";

        try (
                Statement stat = connection.createStatement();
                PreparedStatement insertStat = connection.prepareStatement(insertNewProperty);

        ) {
            stat.execute(insertNewGroup);
            try (ResultSet rs = stat.executeQuery(selectNewGroup)) {
                // When no group row comes back, no properties are inserted and no error is raised.
                if (rs.next()) {
                    int groupId = rs.getInt(1);
                    insertSatsProperty(insertStat, groupId, SatsProperties.ENABLED.getName(), "false");
                    insertSatsProperty(insertStat, groupId, SatsProperties.MAX_CONNECTIONS.getName(), "300");
                    insertSatsProperty(insertStat, groupId, SatsProperties.CONNECTION_TIMEOUT.getName(), "30000");
                }
            }
        }
    }

    /**
     * One prepared statement is reused across calls; all three parameters are set again each time,
     * so no value carries over from the previous call.
     */
    private void insertSatsProperty(PreparedStatement insertStat, int groupId, String name, String value) throws
            SQLException {
        insertStat.setInt(1, groupId);
        insertStat.setString(2,name);
        insertStat.setString(3,value);
        insertStat.execute();
    }
}
