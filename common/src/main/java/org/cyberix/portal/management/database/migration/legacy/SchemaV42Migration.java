/*
 * Upgrades a legacy schema by up to two steps. At version 4002 it adds a video duration property
 * and moves to the base version. At the base version it renames two disable flags to enabled
 * flags, inverts their stored values, and recomputes the ESIA auth flag for each group. Raw JDBC
 * statements and the helper share one connection, and upgrade returns the reached version.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;

public class SchemaV42Migration implements MigrationLegacy {

    private final Connection conn;
    private final MigrationHelper migrator;
    private final int baseVersion = getBaseVersion();

    public SchemaV42Migration(Connection connection, ContentLoader contentLoader) {
        this.conn = connection;
        this.migrator = new MigrationHelper(connection, contentLoader);
    }

    @Override
    public int upgrade(int currentVersion) throws SQLException {
        int version = currentVersion;
        // Both checks run in one call, so a database at 4002 gets both steps and ends at
        // baseVersion + 1. Any other version comes back unchanged.
        if (version == 4002) {
            this.addVideoProperties();
            version = baseVersion;
        }

        if (version == baseVersion) {
            this.renameProperties();
            version++;
        }

        return version;
    }

    private void addVideoProperties() throws SQLException {
        migrator.createProperty(EpcProperties.VIDEO_MAX_DURATION, Module.CONSTRUCTOR, 150);
    }

    private void renameProperties() throws SQLException {
        // The renames must run before the inversion below, because the update finds rows by the
        // new names.
        migrator.changePropertyName("registration.disable", ConfigProperties.REG_ENABLED, Module.VP_CONFIG);
        migrator.changePropertyName("login.disable", ConfigProperties.LOGIN_ENABLED, Module.VP_CONFIG);
        // The former "*.disable" flags now mean "*.enabled", so their stored values are inverted
        var reverseSql = "UPDATE properties SET `value` = IF(convert(`value` using utf8) = 'true', 'false', 'true') WHERE `name` = ?";
        var propertiesToReverse = Arrays.<Property<Boolean>>asList(ConfigProperties.REG_ENABLED, ConfigProperties.LOGIN_ENABLED
        );
        try (var stat = conn.prepareStatement(reverseSql)) {
            for (var prop : propertiesToReverse) {
                stat.setString(1, prop.getName());
                stat.addBatch();
            }
            // One batch covers both properties, and each update touches every group's row with
            // that name.
            stat.executeBatch();
        }

        var selectEsiaEnabledSql = "SELECT `group_id`, `value` FROM properties WHERE `name` = 'auth.method.esia'";
        try (var selectEsiaEnabledStmt = conn.createStatement()) {
            var esiaEnabledResults = selectEsiaEnabledStmt.executeQuery(selectEsiaEnabledSql);
            var selectRegistrationEnabledSql = "SELECT convert(`value` using utf8) FROM properties WHERE `name` = 'registration.enabled' AND group_id = ?;";
            var selectLoginEnabledSql = "SELECT convert(`value` using utf8) FROM properties WHERE `name` = 'login.enabled' AND group_id = ?;";
            // This sets ESIA to 'true' when registration and login agree, both 'true' or both
            // 'false', and to 'false' when they differ. Each value is bound twice because the
            // placeholders are positional. For example, registration 'true' with login 'false'
            // gives 'false'.
            var setEsiaEnabledSql = "UPDATE properties SET `value` = IF((? = 'false') AND (? = 'false'), 'true', IF((? = 'true') AND (? = 'true'), 'true', 'false')) WHERE `name` = 'auth.method.esia' AND `group_id` = ?;";
            try (var enableEsiaIfNewUsersCanRegister = conn.prepareStatement(setEsiaEnabledSql)) {
                while (esiaEnabledResults.next()) {
                    var groupId = esiaEnabledResults.getInt(1);
                    // The value column is read as a blob and decoded as UTF-8. Blob positions
                    // start at 1, and the length is cast to int.
                    var ESIA_Enabled = esiaEnabledResults.getBlob(2);
                    var ESIA_Enabled_Value = new String(ESIA_Enabled.getBytes(1, (int) ESIA_Enabled.length()), StandardCharsets.UTF_8);
                    // Only groups whose ESIA value is exactly 'true' get an update, so other
                    // groups keep their value.
                    if ("true".equals(ESIA_Enabled_Value)) {
                        String registrationEnabled;
                        try (var selectRegistrationEnabled = conn.prepareStatement(selectRegistrationEnabledSql)) {
                            selectRegistrationEnabled.setInt(1, groupId);
                            var results = selectRegistrationEnabled.executeQuery();
                            // A missing registration.enabled row counts as 'false'. If
                            // login.enabled is also missing, both read 'false' and ESIA stays
                            // 'true'.
                            registrationEnabled = results.next() ? results.getString(1) : "false";
                        }
                        String loginEnabled;
                        try (var selectLoginEnabled = conn.prepareStatement(selectLoginEnabledSql)) {
                            selectLoginEnabled.setInt(1, groupId);
                            var results = selectLoginEnabled.executeQuery();
                            loginEnabled = results.next() ? results.getString(1) : "false";
                        }
                        enableEsiaIfNewUsersCanRegister.setString(1, registrationEnabled);
                        enableEsiaIfNewUsersCanRegister.setString(2, loginEnabled);
                        enableEsiaIfNewUsersCanRegister.setString(3, registrationEnabled);
                        enableEsiaIfNewUsersCanRegister.setString(4, loginEnabled);
                        enableEsiaIfNewUsersCanRegister.setInt(5, groupId);
                        enableEsiaIfNewUsersCanRegister.addBatch();
                    }
                }
                // The batch runs even when no group matched, in which case it holds no updates.
                enableEsiaIfNewUsersCanRegister.executeBatch();
            }
        }
    }
}
