package org.cyberix.portal.management.database.migration.legacy;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface MigrationLegacy {

    /**
     * Upgrade database from source version.
     *
     * @param fromVersion Initial schema version.
     * @return New schema version after upgrade.
     * @throws SQLException If fails to access db.
     */
    int upgrade(int fromVersion) throws SQLException;

    /**
     * Takes the first run of digits in the simple class name and appends two zeros, so
     * SchemaV26Migration gives 2600. A class name without digits throws.
     */
    default int getBaseVersion() {
        String name = this.getClass().getSimpleName();
        Matcher matcher = Pattern.compile("\\d+").matcher(name);
        if (!matcher.find()) {
            throw new IllegalArgumentException(
                "Failed to obtain version from migration with name " + name
            );
        }
        String version = matcher.group() + "00";
        return Integer.parseInt(version);
    }
}
