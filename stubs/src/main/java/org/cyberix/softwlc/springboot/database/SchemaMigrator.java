package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the maker's Spring Boot database support: a bean that brings the schema up to date.
 * Every such bean runs at start, after the tables of an empty database are created and before the
 * {@link SchemaInitializer} beans.
 */
public interface SchemaMigrator {

    /** Migrates the schema and returns the version reached. */
    @NotNull
    SchemaVersion migrate(@NotNull ConnectionProvider connectionProvider) throws SQLException;
}
