/*
 * Runs schema-level DDL on one connection: creating, dropping and altering, and switching MySQL
 * foreign key checks. It also hands out a TableEditor bound to the database that was current when
 * it was built. Table names, database names and SQL fragments are pasted into the statement text
 * as given, with no quoting, so callers must pass valid SQL pieces.
 */
package org.cyberix.portal.management.database.migration.tools;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Editor for SQL Tables
 */
public final class SchemaEditor {
    private final Connection connection;
    private final String databaseName;

    public SchemaEditor(Connection connection) throws SQLException {
        this.connection = connection;
        // The catalog is read once here, so a later change of the selected database does not
        // affect editTable. With no database selected, the constructor fails at once.
        databaseName = Objects.requireNonNull(connection.getCatalog(), "database is not selected");
    }

    public TableEditor editTable(String tableName) {
        return new TableEditor(connection, databaseName, tableName);
    }

    public void dropTable(String tableName)  throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute("DROP TABLE " + tableName);
        }
    }

    public void createTable(String tableName, String tableContents) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute("CREATE TABLE " + tableName + " (" + tableContents + ")");
        }
    }

    public void alterDatabase(String dbName, String change) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute("ALTER DATABASE " + dbName + " " + change);
        }
    }

    public void setCheckForeignKeys(boolean enabled) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            // BooleanUtils.toInteger maps true to 1 and false to 0, and the setting affects only
            // this connection's session.
            stat.execute("SET FOREIGN_KEY_CHECKS = " + BooleanUtils.toInteger(enabled));
        }
    }
}
