package org.cyberix.softwlc.springboot.database;

import org.jetbrains.annotations.NotNull;

/**
 * Stand-in for the maker's Spring Boot database support: a version of the database schema.
 */
public interface SchemaVersion {

    @NotNull
    String getValue();
}
