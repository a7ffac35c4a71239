/*
 * Inspects and alters the structure of one table in one schema over a JDBC connection, for
 * migration code, using MySQL-style SQL. The lookups query information_schema filtered by the
 * table and schema names fixed at construction. They return the constraint and index names that
 * the drop methods take. The alteration methods build ALTER TABLE statements by pasting the table
 * name together with caller-supplied SQL fragments.
 */
package org.cyberix.portal.management.database.migration.tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TableEditor {
    private final Connection connection;
    private final String databaseName;
    private final String tableName;

    /**
     * Package-private, so instances come from within this package; each method opens and closes
     * its own statement but leaves the connection open.
     */
    TableEditor(Connection connection, String databaseName, String tableName) {
        this.connection = connection;
        this.databaseName = databaseName;
        this.tableName = tableName;
    }

    /**
     * Returns only the first matching row, so if several constraints reference the same table, the
     * one returned depends on row order; an absent reference raises SQLException instead of
     * returning null.
     */
    public String getForeignKeyName(String referencedTable) throws SQLException {
        String sql = "SELECT CONSTRAINT_NAME " +
                "FROM information_schema.KEY_COLUMN_USAGE " +
                "WHERE TABLE_NAME = ? " +
                " AND REFERENCED_TABLE_NAME = ? " +
                " AND TABLE_SCHEMA = ?";
        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            stat.setString(1, tableName);
            stat.setString(2, referencedTable);
            stat.setString(3, databaseName);
            try (ResultSet resultSet = stat.executeQuery()) {
                if (!resultSet.next())
                    throw new SQLException("Reference to " + referencedTable + " not found in " + tableName);
                return resultSet.getString(1);
            }
        }
    }

    /**
     * STATISTICS has one row per indexed column, so filtering by column yields one name per index
     * containing it, such as "PRIMARY"; the list is empty when none exist.
     */
    public List<String> getIndexesOnColumn(String columnName) throws SQLException {
        String sql = "SELECT INDEX_NAME " +
                "FROM information_schema.STATISTICS " +
                "WHERE TABLE_NAME = ? " +
                " AND COLUMN_NAME = ? " +
                " AND TABLE_SCHEMA = ?";
        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            stat.setString(1, tableName);
            stat.setString(2, columnName);
            stat.setString(3, databaseName);

            try (ResultSet resultSet = stat.executeQuery()) {
                List<String> result = new ArrayList<>();
                while (resultSet.next())
                    result.add(resultSet.getString(1));
                return result;
            }
        }

    }

    /**
     * CHANGE takes the column name again before its type, so newDefinition must start with it,
     * e.g. ("age", "age INT NOT NULL").
     */
    public void changeColumnDefinition(String columnName, String newDefinition) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute("ALTER TABLE " + tableName + " CHANGE " + columnName + " " + newDefinition);
        }
    }

    /**
     * defaultValue is appended verbatim, so it must be a whole clause: ("age", "INT", "DEFAULT 0")
     * gives "ALTER TABLE t ADD COLUMN age INT DEFAULT 0".
     */
    public void createColumn(String columnName, String dataType, String defaultValue) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute(
                    "ALTER TABLE " + tableName +
                            " ADD COLUMN " + columnName + " " + dataType +
                            " " + defaultValue
            );
        }
    }

    public void dropForeignKey(String keyName) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute("ALTER TABLE " + tableName + " DROP FOREIGN KEY " + keyName);
        }
    }

    /**
     * keyName goes inside the parentheses, so it lists the local column(s); options is appended
     * raw, e.g. "ON DELETE CASCADE".
     */
    public void addForeignKey(String keyName, String referenceTable, String referenceKey, String options) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute(
                    "ALTER TABLE " + tableName +
                            " ADD FOREIGN KEY (" + keyName + ")" +
                            " REFERENCES " + referenceTable + "(" + referenceKey + ") " + options
            );
        }
    }

    public void addForeignKey(String keyName, String referenceTable, String referenceKey) throws SQLException {
        addForeignKey(keyName, referenceTable, referenceKey, "");
    }

    /**
     * Dropping and re-adding in one ALTER applies both changes together; newKey is a
     * comma-separated column list.
     */
    public void changePrimaryKey(String newKey) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute("ALTER TABLE " + tableName + " DROP INDEX `PRIMARY`," +
                    " ADD PRIMARY KEY (" + newKey + ")");
        }
    }

    /**
     * ("a", "b") yields "ADD UNIQUE(a, b)"; no arguments yields "UNIQUE()".
     */
    public void addUnique(String... columnsName) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute("ALTER TABLE " + tableName + " ADD UNIQUE(" + String.join(", ", columnsName) + ") ");
        }
    }

    /**
     * Takes names as returned by getIndexesOnColumn.
     */
    public void dropIndex(String indexName) throws SQLException {
        try (Statement stat = connection.createStatement()) {
            stat.execute("ALTER TABLE " + tableName + " DROP INDEX " + indexName);
        }
    }

}
