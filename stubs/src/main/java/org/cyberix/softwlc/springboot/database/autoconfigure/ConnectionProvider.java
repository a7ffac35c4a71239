package org.cyberix.softwlc.springboot.database.autoconfigure;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the maker's Spring Boot database support: hands the schema beans connections to
 * the program's database. They are closed when the start-up work is done.
 */
@FunctionalInterface
public interface ConnectionProvider {

    Connection getConnection() throws SQLException;
}
