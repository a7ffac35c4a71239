package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the maker's Spring Boot database support: tells the schema version stored in the
 * database and the version the program expects.
 */
public interface SchemaVersionProvider {

    /** The stored version, or null for a schema without one. */
    @Nullable
    SchemaVersion getCurrentVersion(@NotNull ConnectionProvider connectionProvider) throws SQLException;

    @NotNull
    SchemaVersion getTargetVersion();
}
