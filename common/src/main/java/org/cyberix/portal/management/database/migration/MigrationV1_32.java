/*
 * Adds two modules in migration 1.32, one per patch; each patch wraps the given connection in a
 * new MigrationHelper and calls createModule once.
 */
package org.cyberix.portal.management.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

@Migration(major = 1, minor = 32)
public class MigrationV1_32 {

    @Patch(version = 0, description = "Add new auth method")
    public void addNewAuthorizationModule(Connection connection) throws SQLException {
        // The connection is not closed here; the helper's content loader is built over a
        // DisabledVideoProcessor.
        MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));
        migrator.createModule(Module.ALFA_ID);
    }

    /**
     * Same description as patch 0; only the version number and the module differ.
     */
    @Patch(version = 1, description = "Add new auth method")
    public void addNewAuthorizationSberModule(Connection connection) throws SQLException {
        MigrationHelper migrator = new MigrationHelper(connection, new ContentLoader(new DisabledVideoProcessor()));
        migrator.createModule(Module.SBER_ID);
    }

}
