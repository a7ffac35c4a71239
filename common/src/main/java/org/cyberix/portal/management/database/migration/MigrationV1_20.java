package org.cyberix.portal.management.database.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

/**
 * Updates to version 1.20
 */
@Migration(major = 1, minor = 20)
public class MigrationV1_20 {

    /**
     * This patch adds new flag that allows user agreement change on all portals.
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 0, description = "Add flag that allows user agreement change on all portals")
    public void addEpcProperty(Connection connection) throws SQLException {
        MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));
        // Created as false, so changing the user agreement stays disallowed on all portals until
        // the flag is turned on.
        migrator.createProperty(EpcProperties.CHANGE_USER_AGREEMENT_ALLOWED, Module.CONSTRUCTOR, false);
    }

    /**
     * This patch adds priority in tariff links.
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 1, description = "Add priority into tariff links")
    public void addOrderIntoTariffLinks(Connection connection) throws SQLException {
        // NOT NULL DEFAULT 0 gives every existing tariff link priority 0, so existing rows satisfy
        // the constraint when the column is added.
        String query = "ALTER TABLE tariff_links ADD COLUMN `priority` int(11) NOT NULL DEFAULT 0";
        try (Statement statement = connection.createStatement()) {
            statement.execute(query);
        }
    }

    /**
     * This patch adds predicate in tariff links.
     *
     * @param connection database connection
     * @throws SQLException if something wrong happened with database
     */
    @Patch(version = 2, description = "Add predicate into tariff links")
    public void addConditionIntoTariffLinks(Connection connection) throws SQLException {
        // The column is nullable with a NULL default, so existing tariff links end up with no
        // predicate.
        String query = "ALTER TABLE tariff_links ADD COLUMN `predicate` VARCHAR(100) DEFAULT NULL";
        try (Statement statement = connection.createStatement()) {
            statement.execute(query);
        }
    }
}
