/*
 * Upgrades the schema from version 33 to 34 by registering a "promo-agreement" HTML page for each
 * of the nine languages on every portal. addCustomHtml looks up the "default" schedule once. Then,
 * for each language and each PORTAL row, it installs a resource through dataEditor and passes the
 * new resource id to bindResource. bindResource asks checkResourceBind whether the portal already
 * has a binding for that alias and locale. It then either inserts a PORTAL_RESOURCE row or
 * repoints the existing one, so a present binding is updated rather than duplicated.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.management.database.migration.tools.DataEditorV1;

/**
 * Обновление до версии БД 34
 */
public class SchemaV33Migration implements MigrationLegacy {

    /**
     * Each code here is used twice: as a path segment of the installed file and as the LOCALE
     * value of the binding.
     */
    private static final List<String> LANGUAGES = Arrays.asList("ru", "en", "kk", "zh", "fr", "de", "es", "it", "fa");

    private final Connection connection;
    /**
     * Built on the same connection as the migration's own statements, so its writes go through
     * that connection too.
     */
    private final DataEditorV1 dataEditor;

    private static final Logger logger = LogManager.getFormatterLogger(SchemaV33Migration.class);

    /** Конструктор класса
     * @param connection соединение с базой данных
     */
    public SchemaV33Migration(Connection connection) {
        this.connection = connection;
        dataEditor = new DataEditorV1(connection);
    }


    @Override
    public int upgrade(int sourceVersion) throws SQLException {
        int currentVersion = sourceVersion;
        // Only version 33 is handled; any other value is returned unchanged, and a successful run
        // returns 34.
        if (currentVersion == 33) {
            addCustomHtml("promo-agreement", "Promo Agreement page");
            currentVersion++;
        }
        return currentVersion;
    }

    private void addCustomHtml(String pageAlias, String description) throws SQLException {
        // Looked up once, outside the loops; it is 0 when no schedule named "default" exists, and
        // that 0 is then written into new bindings.
        int scheduleId = getScheduleId("default");

        for (String lang: LANGUAGES) {

            // For example, lang "en" gives "portal-main/html/en/promo-agreement.html".
            String fullName = "portal-main/html/" + lang + "/" + pageAlias + ".html";
            String mimeType = "html";

            // The portal query runs again for every language, so N portals lead to 9 × N
            // installResource calls.
            try (PreparedStatement ps = connection.prepareStatement("SELECT p.id, p.domain FROM PORTAL p")) {
                ResultSet rs = ps.executeQuery();

                while (rs.next()) {
                    int pid = rs.getInt(1);
                    String domain = rs.getString(2);
                    // With the alias "promo-agreement" the short name is "promo-agreement.html",
                    // and the portal's domain is passed along with it.
                    int rid = dataEditor.installResource(fullName, pageAlias + "." + mimeType, description, mimeType, domain);
                    bindResource(pid, rid, scheduleId, pageAlias, lang, description);
                }
            }
        }
    }

    /**
     * Returns the resource_id of the first row matching portal, alias and locale, or -1 when none
     * matches; bindResource relies on -1 as the "not bound" sentinel.
     */
    private int checkResourceBind(int portalId, String alias, String localeId) throws SQLException {
        logger.debug("resourceBind: portalId="+portalId+", alias="+alias+", localeId="+localeId);
        try (PreparedStatement ps = connection.prepareStatement("SELECT resource_id FROM PORTAL_RESOURCE WHERE portal_id=? AND alias=? AND locale=?")) {
            ps.setInt(1, portalId);
            ps.setString(2, alias);
            ps.setString(3, localeId);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next())
                {
                    logger.debug("resourceBind: result="+rs.getInt(1));
                    return rs.getInt(1);
                }
            }
        }
        logger.debug("resourceBind: result="+"-1");
        return -1;
    }

    /**
     * Yields 0 when no SCHEDULE row has the given name.
     */
    private int getScheduleId(String name) throws SQLException {
        int scheduleId = 0;
        try (PreparedStatement statement = connection.prepareStatement("SELECT ID FROM SCHEDULE WHERE NAME=?")){
            statement.setString(1, name);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                scheduleId = resultSet.getInt(1);
            }
        }
        return scheduleId;
    }

    /**
     * The tooltip is the page description; the schedule id is written only on insert, and the
     * update path leaves it untouched.
     */
    private void bindResource(int portalId, int resourceId, int scheduleId, String alias, String localeId, String toolTip) throws SQLException {
        int bindResId = checkResourceBind(portalId, alias, localeId);
        if (bindResId == -1) {
            // Если нет такого привязки
            String query = "INSERT INTO PORTAL_RESOURCE(PORTAL_ID, RESOURCE_ID, SCHEDULE_ID, LOCALE, ALIAS, TOOLTIP) VALUES (?, ?, ?, ?, ?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setInt(1, portalId);
                ps.setInt(2, resourceId);
                ps.setInt(3, scheduleId);
                ps.setString(4, localeId);
                ps.setString(5, alias);
                ps.setString(6, toolTip);
                ps.executeUpdate();
            }
        } else {
            // Если привязка имеется, то обновить ресурс
            String query = "UPDATE PORTAL_RESOURCE SET RESOURCE_ID=?, TOOLTIP=? WHERE PORTAL_ID=? AND LOCALE=? AND ALIAS=?";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setInt(1, resourceId);
                ps.setString(2, toolTip);
                ps.setInt(3, portalId);
                ps.setString(4, localeId);
                ps.setString(5, alias);
                ps.executeUpdate();
            }
        }
    }
}
