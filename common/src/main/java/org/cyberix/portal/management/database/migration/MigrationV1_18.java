/*
 * Patches for schema version 1.18, picked up by annotation through the migration scanner. Each
 * patch receives the shared JDBC connection and issues its statements on it. Committing, rollback
 * and recording the resulting version are left to the caller.
 */
package org.cyberix.portal.management.database.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.management.content.ContentLoader;
import org.cyberix.portal.management.content.video.DisabledVideoProcessor;
import org.cyberix.portal.management.database.migration.tools.MigrationHelper;
import org.json.JSONObject;

/**
 * Набор обновлений схемы.
 */
@Migration(major = 1, minor = 18)
public class MigrationV1_18 {

  @Patch(version = 0, description = "Reformat schema versioning")
  public void reformatVersioning(Connection connection) throws SQLException {
    try (Statement stmt = connection.createStatement()) {
      // Dropping the table discards every previously recorded version row. The new table keys rows
      // by a unique string value, so the same version cannot be recorded twice, and installed_rank
      // keeps insertion order.
      stmt.execute("DROP TABLE version");
      stmt.execute("CREATE TABLE version ("
                       + "  installed_rank INT AUTO_INCREMENT NOT NULL PRIMARY KEY,"
                       + "  value          VARCHAR(10)        NOT NULL,"
                       + "  description    VARCHAR(255),"
                       + "  date           TIMESTAMP          DEFAULT CURRENT_TIMESTAMP,"
                       + "  UNIQUE (value)"
                       + ")");
    }
  }

  @Patch(version = 1, description = "Add a promo-banners rotation")
  public void addPromoBannersRotation(Connection connection) throws SQLException {
    // Statements run in array order. The carousel table must exist before the bindings table
    // references it, the index needs the bindings table, and the INSERT comes last. It copies one
    // carousel row for each resource link named like promo-%-image, keeping its portal, language
    // and schedule.
    final String[] createTableQueries = {
        "CREATE TABLE promo_banner_carousel ( "
            + "id          INT AUTO_INCREMENT NOT NULL PRIMARY KEY, "
            + "link_name   VARCHAR(64)        NOT NULL, "
            + "portal_id   INT                NOT NULL, "
            + "lang        VARCHAR(5)         NOT NULL, "
            + "schedule_id INT                NULL, "
            + "FOREIGN KEY (portal_id) REFERENCES portals (id) ON DELETE CASCADE, "
            + "FOREIGN KEY (schedule_id) REFERENCES schedules (id) ON DELETE CASCADE, "
            + "UNIQUE (link_name, portal_id, lang, schedule_id))",

        "CREATE TABLE promo_banner_bindings ( "
            + "mac                 VARCHAR(17)  NOT NULL, "
            + "next_banner_index   TINYINT      NOT NULL, "
            + "carousel_id         INT          NOT NULL, "
            + "updated             TIMESTAMP    NOT NULL DEFAULT CURRENT_TIMESTAMP, "
            + "FOREIGN KEY (carousel_id) REFERENCES promo_banner_carousel (id) ON DELETE CASCADE, "
            + "UNIQUE (mac, carousel_id))",

        "CREATE INDEX promo_banner_by_updated ON promo_banner_bindings (updated)",

        "INSERT INTO promo_banner_carousel (link_name, portal_id, lang, schedule_id) "
            + "SELECT name, portal_id, lang, schedule_id FROM resource_links WHERE name LIKE 'promo-%-image'"
    };
    try (Statement stmt = connection.createStatement()) {
      for (String query : createTableQueries) {
        stmt.executeUpdate(query);
      }
    }
  }

  @Patch(version = 3, description = "Remove BRAS properties")
  public void removeBrasProperties(Connection connection) throws SQLException {
    // The helper gets a content loader whose video processor does nothing.
    final MigrationHelper migrator = new MigrationHelper(connection,
                                                         new ContentLoader(new DisabledVideoProcessor()));
    // Removes four BRAS module properties one call at a time.
    migrator.deleteProperty("secret", Module.BRAS);
    migrator.deleteProperty("keyword", Module.BRAS);
    migrator.deleteProperty("coa.port", Module.BRAS);
    migrator.deleteProperty("timeout", Module.BRAS);
  }

  @Patch(version = 4, description = "Add a common style resource")
  public void addCommonStyleResource(Connection connection) throws SQLException {
    final MigrationHelper migrator = new MigrationHelper(connection,
                                                         new ContentLoader(new DisabledVideoProcessor()));
    // The default style JSON is encoded to UTF-8 once and the same bytes are reused for every
    // language.
    final byte[] defaultStyle = new JSONObject()
        .put("backButtonType", 1)
        .put("showHeadIcons", false)
        .put("inlineWelcomeButtons", false)
        .toString()
        .getBytes(StandardCharsets.UTF_8);
    // Adds one common-style JSON resource for each language in LanguageSet.UNIVERSE.
    for (PortalLanguage lang : LanguageSet.UNIVERSE) {
      migrator.addPortalResource(defaultStyle, LinkName.COMMON_STYLE, lang, MimeTypes.JSON);
    }
  }
}
