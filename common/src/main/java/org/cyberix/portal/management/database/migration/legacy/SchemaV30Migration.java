/*
 * Carries the schema from 30 to 33 in three chained steps. Step 30 adds a languages module with an
 * enabled-language list per portal, and step 31 wraps 'site.redirect' messages in a JSON object.
 * Step 32 moves banner and logo visibility flags out of style resources, deleting the links those
 * flags switched off. Each step checks the version left by the previous one, so starting at 31
 * runs only the last two.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cyberix.portal.management.database.migration.tools.DataEditorV1;
import org.cyberix.portal.management.database.migration.tools.ModuleNameV1;
import org.json.JSONArray;
import org.json.JSONObject;

public class SchemaV30Migration implements MigrationLegacy {

    private final Connection connection;
    private final DataEditorV1 dataEditor;

    public SchemaV30Migration(Connection connection) {
        this.connection = connection;
        this.dataEditor = new DataEditorV1(connection);
    }

    @Override
    public int upgrade(int fromVersion) throws SQLException {
        int sourceVersion = fromVersion;
        if (sourceVersion == 30) {
            addEnabledLanguages();

            ++sourceVersion;
        }
        if (sourceVersion == 31) {
            updateMessageTable();
            ++sourceVersion;
        }
        if (sourceVersion == 32) {
            unbindDisabledResources();
            ++sourceVersion;
        }
        return sourceVersion;
    }

    private void addEnabledLanguages() throws SQLException {

        // Creates one languages module per portal. The INSERT ... SELECT below finds modules named
        // 'languages' through PORTAL_MODULE, so it has to run after this loop.
        try (Statement stat = connection.createStatement();
            ResultSet rs = stat.executeQuery("SELECT ID FROM PORTAL")) {
            while (rs.next()) {
                int portalId = rs.getInt(1);
                dataEditor.createModule(ModuleNameV1.LANGUAGES, portalId);
            }
        }

        // The portal named 'default' gets ["ru","en"] and every other portal gets
        // ["ru","en","kk","zh"], stored as JSON text with type org.json.JSONArray.
        String sql = "INSERT INTO PROPERTY (MODULE_ID, NAME, VALUE, TYPE)  "
            + "SELECT    m.ID,    'languagesEnabled',    "
            + "if(p.NAME = 'default', ?, ?),    'org.json.JSONArray'  "
            + "FROM MODULE m    JOIN PORTAL_MODULE pm ON m.ID = pm.MODULE_ID    "
            + "JOIN PORTAL p ON pm.PORTAL_ID = p.ID  "
            + "WHERE m.NAME = 'languages';";

        JSONArray defaultLangs = new JSONArray(Arrays.asList("ru", "en"));
        JSONArray allLangs = new JSONArray(Arrays.asList("ru", "en", "kk", "zh"));

        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            stat.setString(1, defaultLangs.toString());
            stat.setString(2, allLangs.toString());
            stat.executeUpdate();
        }

    }

    /**
     * Selects every row keyed 'site.redirect' across all portals and locales, and updates each one
     * by its portal, locale and key.
     */
    private void updateMessageTable() throws SQLException {

        String selectSql = "SELECT PORTAL_ID, LOCALE, MSG_KEY, MESSAGE FROM MESSAGE"
            + " WHERE MSG_KEY=?";
        String updateSql = "UPDATE MESSAGE SET MESSAGE=? "
            + "WHERE PORTAL_ID=? AND LOCALE=? AND MSG_KEY=?";

        try (PreparedStatement selectStatement = connection.prepareStatement(selectSql);
            PreparedStatement updateStatement = connection.prepareStatement(updateSql)
        ) {

            selectStatement.setString(1, "site.redirect");
            ResultSet resultSet = selectStatement.executeQuery();
            while (resultSet.next()) {
                int portalId = resultSet.getInt(1);
                String locale = resultSet.getString(2);
                String msgKey = resultSet.getString(3);
                String message = resultSet.getString(4);

                // Locales added by SchemaV28Migration are skipped. Any other 'site.redirect' text
                // such as "Go" is rewritten as {"default":"Go"}.
                if (!SchemaV28Migration.LOCALES.contains(locale)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("default", message);

                    updateStatement.setString(1, jsonObject.toString());
                    updateStatement.setInt(2, portalId);
                    updateStatement.setString(3, locale);
                    updateStatement.setString(4, msgKey);
                    updateStatement.executeUpdate();
                }
            }
        }
    }

    private void unbindDisabledResources() throws SQLException {

        // Maps each style flag to the resource alias it controls.
        Map<String, String> params = new HashMap<>();
        params.put("showLogo", "logo");
        params.put("showBackgroundImage", "background");

        params.put("showTopBanner", "top-image");
        params.put("showLeftBanner", "left-image");
        params.put("showRightBanner", "right-image");
        params.put("showBottomBanner", "bottom-image");
        params.put("showBigBottomBanner", "big-bottom-image");

        String styleSql = "SELECT PORTAL_ID, LOCALE, RESOURCE_ID, CONTENT "
            + "FROM PORTAL_RESOURCE  JOIN RESOURCE ON RESOURCE_ID = RESOURCE.ID "
            + "WHERE ALIAS = 'style'";
        // A link matches when its alias equals the mapped alias or starts with it followed by a
        // dot, so "logo" removes both "logo" and "logo.png".
        String linkRemovalSql = "DELETE FROM "
            + "PORTAL_RESOURCE WHERE PORTAL_ID = ? AND LOCALE = ? "
            + "AND (ALIAS = ? OR ALIAS LIKE CONCAT(?, '.%'))";

        try (Statement stat = connection.createStatement();
             PreparedStatement removalStat = connection.prepareStatement(linkRemovalSql)) {
            try (ResultSet rs = stat.executeQuery(styleSql)) {

                while (rs.next()) {
                    int portalId = rs.getInt(1);
                    String locale = rs.getString(2);
                    int styleId = rs.getInt(3);
                    // CONTENT is read as bytes and decoded as UTF-8 before being parsed as a JSON
                    // object.
                    byte[] toBytes = rs.getBytes(4);
                    JSONObject style = new JSONObject(
                        new String(toBytes, StandardCharsets.UTF_8)
                    );

                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        String param = entry.getKey();
                        String alias = entry.getValue();
                        // A missing flag counts as true, so links are deleted only when the style
                        // explicitly turns the flag off.
                        if (!style.optBoolean(param, true)) {
                            removalStat.setInt(1, portalId);
                            removalStat.setString(2, locale);
                            removalStat.setString(3, alias);
                            removalStat.setString(4, alias);
                            removalStat.executeUpdate();
                        }
                        // The flag is removed whether or not it was false, so the saved style
                        // keeps only its other keys: {"showLogo":false,"color":"red"} is saved as
                        // {"color":"red"}.
                        style.remove(param);
                    }

                    // The trimmed style is written back under the same resource ID it was read
                    // from.
                    dataEditor.updateTextResource(styleId, style.toString(0));
                }
            }
        }
    }
}
