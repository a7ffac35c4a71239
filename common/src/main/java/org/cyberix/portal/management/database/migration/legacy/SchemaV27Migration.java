/*
 * Upgrades schema 27 to 28 by turning the numeric LOCALE_ID foreign key in MESSAGE and
 * PORTAL_RESOURCE into a plain LOCALE code column. It then drops the LOCALE table and sets the
 * database to utf8. Both dependent tables are rewritten before the drop because their foreign keys
 * point at LOCALE.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.cyberix.portal.management.database.migration.tools.SchemaEditor;
import org.cyberix.portal.management.database.migration.tools.TableEditor;

public class SchemaV27Migration implements MigrationLegacy {

    private final Connection connection;

    public SchemaV27Migration(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int upgrade(int fromVersion) throws SQLException {
        int sourceVersion = fromVersion;
        if (sourceVersion == 27) {
            SchemaEditor editor = new SchemaEditor(connection);

            processDependentTable(editor.editTable("MESSAGE"));
            processDependentTable(editor.editTable("PORTAL_RESOURCE"));

            editor.dropTable("LOCALE");

            editor.alterDatabase("CYBERIX_PORTAL", "CHARACTER SET utf8 COLLATE utf8_general_ci");

            ++sourceVersion;
        }
        return sourceVersion;
    }

    /**
     * Removes the foreign key and every index on LOCALE_ID except PRIMARY first, then renames and
     * retypes the column to LOCALE VARCHAR(5) NOT NULL.
     */
    private void processDependentTable(TableEditor editor) throws SQLException {
        editor.dropForeignKey(editor.getForeignKeyName("LOCALE"));
        // drop all indexes including index
        // created by foreign key, except the index on the primary key
        List<String> indexes = editor.getIndexesOnColumn("LOCALE_ID");
        for (String index : indexes) {
            if (!index.equals("PRIMARY")) {
                editor.dropIndex(index);
            }
        }
        editor.changeColumnDefinition("LOCALE_ID", "LOCALE VARCHAR(5) NOT NULL");
    }
}
