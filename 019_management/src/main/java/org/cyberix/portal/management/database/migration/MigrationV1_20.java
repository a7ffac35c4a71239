/*
 * Schema migration 1.20, with three numbered patches that each receive a JDBC connection from the
 * caller. Patch 0 registers a new property through MigrationHelper. Patches 1 and 2 each add one
 * column to the tariff_links table.
 */
package org.cyberix.portal.management.database.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

@Migration(major = 1, minor = 20)
public class MigrationV1_20 {

    @Patch(version = 0, description = "Add flag that allows user agreement change on all portals")
    public void addEpcProperty(Connection connection) throws SQLException {

        MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));

        // Creates the property under the CONSTRUCTOR module with the value false.
        migrator.createProperty(EpcProperties.CHANGE_USER_AGREEMENT_ALLOWED, Module.CONSTRUCTOR, false);
    }

    @Patch(version = 1, description = "Add priority into tariff links")
    public void addOrderIntoTariffLinks(Connection connection) throws SQLException {

        // NOT NULL needs the DEFAULT 0 here, so that rows already in the table get priority 0 and
        // the ALTER succeeds on a filled table.
        final String query = "ALTER TABLE tariff_links ADD COLUMN `priority` int(11) NOT NULL DEFAULT 0";

        // Try-with-resources closes only the statement; the connection stays open for the caller.
        try (final Statement statement = connection.createStatement()) {
            statement.execute(query);
        }


    }

    @Patch(version = 2, description = "Add predicate into tariff links")
    public void addConditionIntoTariffLinks(Connection connection) throws SQLException {

        // The column may be NULL and defaults to NULL, so existing links get no predicate; longer
        // values than 100 characters will not fit.
        final String query = "ALTER TABLE tariff_links ADD COLUMN `predicate` VARCHAR(100) DEFAULT NULL";

        try (final Statement statement = connection.createStatement()) {
            statement.execute(query);
        }


    }

}
