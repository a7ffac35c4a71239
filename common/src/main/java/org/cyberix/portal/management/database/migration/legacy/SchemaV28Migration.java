/*
 * Upgrades schema 28 to 29 by seeding five extra locales (fr, de, es, it, fa). For each locale,
 * message texts from a classpath properties file are inserted for every portal, and every 'ru'
 * portal resource link is copied to the new locale. Image-like aliases keep pointing at the same
 * RESOURCE row. Page aliases get a new RESOURCE row, filled from a localized HTML file or copied
 * from the Russian row.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;

import org.cyberix.portal.management.database.migration.tools.DataEditorV1;

public class SchemaV28Migration implements MigrationLegacy {

    private static final Charset UTF_8 = StandardCharsets.UTF_8;
    /**
     * Package-visible so a later migration can recognize the locales added here.
     */
    static final List<String> LOCALES = Arrays.asList("fr", "de", "es", "it", "fa");
    /**
     * Aliases whose resources are shared across locales instead of duplicated: "logo" and
     * "top-image" match, while "index" does not.
     */
    private static final Predicate<String> IS_SHARED_ALIAS = (String alias) -> {
        switch (alias) {
            case "favicon":
            case "background":
            case "logo":
                return true;
            default:
                return alias.endsWith("-img") || alias.endsWith("-image");
        }
    };

    private final Connection connection;
    private final DataEditorV1 dataEditor;

    public SchemaV28Migration(Connection connection) {
        this.connection = connection;
        this.dataEditor = new DataEditorV1(connection);
    }

    @Override
    public int upgrade(int fromVersion) throws SQLException {
        int sourceVersion = fromVersion;
        if (sourceVersion == 28) {

            for (String locale : LOCALES) {
                addLangResources(locale);
            }

            ++sourceVersion;
        }
        return sourceVersion;
    }

    /**
     * Runs in two phases for one locale. First it loads messages from
     * /messageCustom_<locale>.properties and runs one INSERT per key per portal, so 3 portals and
     * 40 keys mean 120 inserts. Then it adds resource links derived from the 'ru' rows.
     */
    private void addLangResources(String locale) throws SQLException {
        try (InputStream msgStream = getClass()
            .getResourceAsStream("/messageCustom_" + locale + ".properties")) {

            try (InputStreamReader inputStreamReader = new InputStreamReader(msgStream, UTF_8)) {
                Properties properties = new Properties();
                // Loading through a UTF-8 reader takes the file's characters as they are, instead
                // of the ISO-8859-1 decoding that Properties.load(InputStream) applies.
                properties.load(inputStreamReader);

                String insMsgSql = "INSERT INTO MESSAGE("
                    + "MSG_KEY, MESSAGE, LOCALE, PORTAL_ID) "
                    + "VALUES (?, ?, ?, ?)";

                try (PreparedStatement portalStat = connection.prepareStatement("SELECT ID FROM PORTAL");
                    PreparedStatement msgStat = connection.prepareStatement(insMsgSql);
                    ResultSet portalIds = portalStat.executeQuery()) {

                    while (portalIds.next()) {
                        int portalId = portalIds.getInt(1);

                        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                            String msgKey = (String) entry.getKey();
                            String text = (String) entry.getValue();

                            msgStat.setString(1, msgKey);
                            msgStat.setString(2, text);
                            msgStat.setString(3, locale);
                            msgStat.setInt(4, portalId);

                            msgStat.execute();
                        }
                    }
                }
            }
        } catch (IOException exception) {
            // An IOException from reading the properties file is rethrown unchecked because
            // upgrade only declares SQLException.
            throw new RuntimeException(exception);
        }

        // The locale is the same for every row, so it is written into the SQL text and only
        // portal, resource and alias are bound.
        String insLinkSql = "INSERT INTO PORTAL_RESOURCE("
            + "PORTAL_ID, RESOURCE_ID, ALIAS, LOCALE, TOOLTIP) "
            + "VALUES (?, ?, ?, '" + locale + "', NULL)";
        String insResSql = "INSERT INTO RESOURCE("
            + "ID, NAME, CONTENT, MIME_TYPE_ID, DOMAIN) "
            + "VALUES (?, ?, ?, ?, ?)";
        // Copies NAME, CONTENT, MIME_TYPE_ID and DOMAIN of an existing resource under a new ID;
        // used when no localized HTML file exists.
        String duplicateResSql = "INSERT INTO"
            + " RESOURCE (ID, NAME, CONTENT, MIME_TYPE_ID, DOMAIN) "
            + "SELECT ?, s.NAME, s.CONTENT, s.MIME_TYPE_ID, s.DOMAIN "
            + "FROM RESOURCE s WHERE ID = ?";
        try (Statement stat = connection.createStatement();
            PreparedStatement insLink = connection.prepareStatement(insLinkSql);
            PreparedStatement insRes = connection.prepareStatement(insResSql);
            PreparedStatement duplicateRes = connection.prepareStatement(duplicateResSql)) {

            String query = "SELECT PORTAL_ID, RESOURCE_ID, ALIAS "
                + "FROM PORTAL_RESOURCE WHERE LOCALE = 'ru'";
            try (ResultSet rs = stat.executeQuery(query)) {

                while (rs.next()) {
                    int portalId = rs.getInt(1);
                    int resourceId = rs.getInt(2);
                    String alias = rs.getString(3);
                    int newResourceId;
                    // Shared aliases reuse the Russian resource ID, so only a new link row is
                    // added. Every other alias gets an ID from getNextId before its RESOURCE row
                    // is written.
                    if (IS_SHARED_ALIAS.test(alias)) {
                        newResourceId = resourceId;
                    } else {
                        newResourceId = dataEditor.getNextId("RESOURCE");

                        // For locale "fr" and alias "index", the lookup path is
                        // /portal-main/html/fr/index.html and the stored name is index_fr.html.
                        String resourcePath = "/portal-main/html/"
                            + locale + "/" + alias + ".html";
                        try (InputStream htmlStream = getClass().getResourceAsStream(resourcePath)) {

                            if (htmlStream != null) {
                                insRes.setInt(1, newResourceId);
                                insRes.setString(2, alias + "_" + locale + ".html");
                                insRes.setBlob(3, htmlStream);
                                insRes.setString(4, "html");
                                insRes.setString(5, "");
                                insRes.execute();

                            } else {
                                // Without a localized file the Russian resource is duplicated, so
                                // the new link still references a distinct RESOURCE row.
                                duplicateRes.setInt(1, newResourceId);
                                duplicateRes.setInt(2, resourceId);
                                duplicateRes.execute();
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }

                    // The link is inserted in both branches, after any RESOURCE row it references
                    // has been written.
                    insLink.setInt(1, portalId);
                    insLink.setInt(2, newResourceId);
                    insLink.setString(3, alias);
                    insLink.execute();
                }
            }
        }
    }

}
