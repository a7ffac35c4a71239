/*
 * Schema migration 1.21, whose single patch creates a table of SMS template variables, each a name
 * and value pair kept per template, portal and language.
 */
package org.cyberix.portal.management.database.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

@Migration(major = 1, minor = 21)
public class MigrationV1_21 {

    @Patch(version = 0, description = "Add SMS templates variables scheme")
    public void addSmsTemplatesVariablesScheme(Connection connection) throws SQLException {

        // IF NOT EXISTS makes a repeated run skip the create; the four-column key allows one value
        // per variable name, template, portal and language, and deleting a portal also deletes its
        // rows.
        final String query = new StringBuilder()
                .append("\nCREATE TABLE IF NOT EXISTS `sms_templates_vars` (")
                .append("\n  `template_id` int(11) NOT NULL,")
                .append("\n  `portal_id` int(11) NOT NULL,")
                .append("\n  `lang` varchar(5) NOT NULL,")
                .append("\n  `var_name` varchar(64) NOT NULL,")
                .append("\n  `var_value` varchar(255) NOT NULL DEFAULT \"\",")
                .append("\n  PRIMARY KEY (template_id, portal_id, lang, var_name),")
                .append("\n  FOREIGN KEY (portal_id) REFERENCES portals(id) ON DELETE CASCADE")
                .append("\n) ENGINE=InnoDB DEFAULT CHARSET=utf8;")
                .toString();

        try (final Statement statement = connection.createStatement()) {

            // The statement is closed after execute, while the connection stays open.
            statement.execute(query);

        }
    }
}
