/*
 * Drops the LINK_FOLLOWING, CONTROL_PARAMETER and CONTROL tables when the stored schema version is
 * exactly 26, and reports 27. Any other version is returned unchanged, so the step does nothing
 * outside its own version.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.sql.Connection;
import java.sql.SQLException;

import org.cyberix.portal.management.database.migration.tools.SchemaEditor;

public class SchemaV26Migration implements MigrationLegacy {

    private final Connection connection;

    public SchemaV26Migration(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int upgrade(int fromVersion) throws SQLException {
        int sourceVersion = fromVersion;
        if (sourceVersion == 26) {
            SchemaEditor editor = new SchemaEditor(connection);
            editor.dropTable("LINK_FOLLOWING");
            editor.dropTable("CONTROL_PARAMETER");
            editor.dropTable("CONTROL");
            ++sourceVersion;
        }
        return sourceVersion;
    }
}
