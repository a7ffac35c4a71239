/*
 * Migration for schema version 1.33 made of two patches, version 0 and version 1. Each patch
 * builds its own ContentLoader, with video processing disabled, and a MigrationHelper over the
 * given connection. It then hands the data change to that helper, so neither patch shares state
 * with the other.
 */
package org.cyberix.portal.management.database.migration;

import java.sql.Connection;
import java.sql.SQLException;

import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

@Migration(major = 1, minor = 33)
public class MigrationV1_33 {

    /**
     * Change db schema to add mail templates
     * @param con db connection
     */
    @Patch(version = 0, description = "Add locales for auth by email")
    public void addMailLangResources(final Connection con) throws SQLException {
        // The helper needs a ContentLoader, and the DisabledVideoProcessor is simply the one
        // passed to it here; the loader lives only for this call.
        final ContentLoader contentLoader = new ContentLoader(new DisabledVideoProcessor());

        final MigrationHelper migrator = new MigrationHelper(con, contentLoader);
        migrator.saveInitialMailTemplates();
    }

    /**
     * Change db schema to change propertyName sms.seconds.between.attempts -> SMS_EMAIL_ATTEMPTS_PERIOD
     * @param con db connection
     */
    @Patch(version = 1, description = "Change param name for SMS_EMAIL_ATTEMPTS_PERIOD")
    public void changePropertyNameAttemptsPeriod(final Connection con) throws SQLException {
        final ContentLoader contentLoader = new ContentLoader(new DisabledVideoProcessor());

        final MigrationHelper migrator = new MigrationHelper(con, contentLoader);
        // Renames the stored property from the literal old name to the name held by
        // SMS_EMAIL_ATTEMPTS_PERIOD within the VP_CONFIG module. The old name is the one
        // SchemaV38Migration produces from "site.restrict.sms.seconds.between.attempts".
        migrator.changePropertyName("sms.seconds.between.attempts", ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD, org.cyberix.portal.core.property.Module.VP_CONFIG);
    }
}
