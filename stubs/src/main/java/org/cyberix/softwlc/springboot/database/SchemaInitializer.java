package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the maker's Spring Boot database support: a bean that fills the database with the
 * data a program needs. Every such bean runs at start, after the {@link SchemaMigrator} beans.
 */
public interface SchemaInitializer {

    void initialize(@NotNull ConnectionProvider connectionProvider) throws SQLException;
}
