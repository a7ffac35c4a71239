/*
 * Upgrades a legacy portal database one schema version at a time. It issues SQL directly on the
 * supplied JDBC connection, and a DataEditorV1 built on that same connection handles module,
 * property and resource rows. upgrade is a chain of blocks, each matching exactly one version.
 * Each block applies its step and sets the next version, so one call walks forward until no block
 * matches, and the version it reached is returned. The private helpers read and write the PORTAL,
 * MODULE, PROPERTY, MESSAGE, RESOURCE and PORTAL_RESOURCE tables, and several steps repeat their
 * work for every portal row.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.ImmutableTriple;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.management.content.CustomCssConverter;
import org.cyberix.portal.management.database.exception.UpgradeImpossibleException;
import org.cyberix.portal.management.database.migration.tools.DataEditorV1;
import org.cyberix.portal.management.database.migration.tools.ModuleNameV1;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Migration of the legacy (v1) schema.
 */
public class SchemaV1Migration implements MigrationLegacy {
    /**
     * Formatter logger, so messages take String.format-style placeholders such as the %s in the
     * upgrade step pattern.
     */
    private static final Logger logger = LogManager.getFormatterLogger(SchemaV1Migration.class);

    /**
     * Single charset used to encode stored blobs, decode CSS blobs, read the bundled JSON and read
     * the properties file.
     */
    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    private final Connection connection;
    /**
     * Built on the same connection as the raw statements here, so helper writes and direct SQL
     * share one session.
     */
    private final DataEditorV1 dataEditor;

    /**
     * The class stores the connection but never closes it; the caller keeps ownership.
     */
    public SchemaV1Migration(Connection connection) {
        this.connection = connection;
        this.dataEditor = new DataEditorV1(connection);
    }

    /**
     * Each block tests for equality and then sets the next number, so the blocks run in ascending
     * order from the starting point. A start of 5 runs every block from 5 to 25 and returns 26. A
     * start of 26 or higher matches nothing and is returned unchanged. If a step throws, the steps
     * before it stay applied and no version is returned.
     */
    @Override
    public int upgrade(int sourceVersion) throws SQLException {
        String upgradeStepPattern = "Upgrade to version %s";

        int currentVersion = sourceVersion;

        // Versions below 3 cannot be upgraded and stop the run before any change is made.
        if (currentVersion < 3) {
            throw new UpgradeImpossibleException("database is corrupt");
        }

        if (currentVersion == 3) {
            logger.info(upgradeStepPattern, currentVersion);
            // Lower-cases every stored module name in one statement.
            try (PreparedStatement stat = connection.prepareStatement("UPDATE MODULE SET NAME = LOWER(NAME)")) {
                stat.execute();
            }
            currentVersion = 4;
        }

        // Versions 4 and 10 have no work, but the block must still advance the counter or the
        // chain would stop here.
        if (currentVersion == 4) {
            // Nothing to migrate for this version
            currentVersion = 5;
        }

        if (currentVersion == 5) {
            logger.info(upgradeStepPattern, currentVersion);
            // Values are given as text together with a target type. How the text is converted and
            // which modules receive it is decided inside DataEditorV1.
            dataEditor.setPropertyForAll(ModuleNameV1.PAYMENTS_DB, "db.driver", "org.gjt.mm.mysql.Driver", String.class);
            dataEditor.setPropertyForAll(ModuleNameV1.PAYMENTS_DB, "db.urlFormat", "jdbc:mysql://%1$s/%2$s?useUnicode=true&characterEncoding=utf8&connectTimeout=5000", String.class);
            dataEditor.setPropertyForAll(ModuleNameV1.PAYMENTS_DB, "db.validationQuery", "select 1", String.class);
            dataEditor.setPropertyForAll(ModuleNameV1.PAYMENTS_DB, "db.maxWait", "1,000", Long.class);
            dataEditor.setPropertyForAll(ModuleNameV1.PAYMENTS_DB, "db.timeBetweenEvictionRunsMillis", "10,000", Long.class);
            dataEditor.setPropertyForAll(ModuleNameV1.PCRF, "pcrf.connectionTimeout", "2,000", Integer.class);
            currentVersion = 6;
        }

        if (currentVersion == 6) {
            logger.info(upgradeStepPattern, currentVersion);
            try (Statement stat = connection.createStatement()) {
                // Uses ALTER TABLE ... MODIFY syntax to set both tariff columns to VARCHAR(64).
                stat.execute("ALTER TABLE TARIFF MODIFY TARIFF_CODE VARCHAR(64), MODIFY NAME VARCHAR(64)");
            }
            currentVersion = 7;
        }

        if (currentVersion == 7) {
            dataEditor.setPropertyForAll(ModuleNameV1.CONSTRUCTOR, "title", "Cyberix WiFi Portal Administrator console", String.class);
            dataEditor.setPropertyForAll(ModuleNameV1.CONSTRUCTOR, "session.timeout", "60", Integer.class);
            currentVersion = 8;
        }

        if (currentVersion == 8) {
            dataEditor.setPropertyForAll(ModuleNameV1.CONSTRUCTOR, "portal.host", "localhost", String.class);
            dataEditor.setPropertyForAll(ModuleNameV1.CONSTRUCTOR, "portal.port", "8,080", Integer.class);
            dataEditor.setPropertyForAll(ModuleNameV1.CONSTRUCTOR, "portal.reinit.user", "root", String.class);
            dataEditor.setPropertyForAll(ModuleNameV1.CONSTRUCTOR, "portal.reinit.password", "manager", String.class);
            currentVersion = 9;
        }

        if (currentVersion == 9) {
            logger.info(upgradeStepPattern, currentVersion);
            addCustomHtml("welcome", "Custom welcome page");
            currentVersion = 10;
        }

        if (currentVersion == 10) {
            // Nothing to migrate for this version
            currentVersion = 11;
        }

        if (currentVersion == 11) {
            logger.info(upgradeStepPattern, currentVersion);
            // The module is created with portal id 0, unlike the per-portal modules added in later
            // steps.
            int wifiCabModuleId = dataEditor.createModule(ModuleNameV1.WIFI_CUSTOMER_CAB, 0);
            dataEditor.setProperty(wifiCabModuleId, "wificab.url", "http://localhost:8080/wifi-cab", String.class);
            currentVersion = 12;
        }

        if (currentVersion == 12) {
            logger.info(upgradeStepPattern, currentVersion);
            int wifiCabModuleId = dataEditor.createModule(ModuleNameV1.WIFI_CUSTOMER_CAB, 0);
            dataEditor.setProperty(wifiCabModuleId, "wificab.port", "8,080", Integer.class);
            dataEditor.setProperty(wifiCabModuleId, "wificab.protocol", "http", String.class);
            dataEditor.setProperty(wifiCabModuleId, "wificab.path", "wifi-cab", String.class);
            dataEditor.setProperty(wifiCabModuleId, "wificab.host", "localhost", String.class);
            // Replaces the URL written in the previous step with a format string that has three %s
            // slots and one %d slot.
            dataEditor.setProperty(wifiCabModuleId, "wificab.url", "%s://%s:%d/%s", String.class);
            currentVersion = 13;
        }

        if (currentVersion == 13) {
            try (Statement stat = connection.createStatement()) {
                // INSERT IGNORE leaves an existing json row alone. The row must exist before
                // convertCustomCss, which sets MIME_TYPE_ID to 'json'.
                stat.execute("INSERT IGNORE INTO MIME_TYPE(ID, TYPE, DESCRIPTION) VALUES('json', 'application/json', 'JSON data')");
            }
            convertCustomCss();
            currentVersion = 14;
        }

        if (currentVersion == 14) {
            dataEditor.setPropertyForAll(ModuleNameV1.CONFIG, "notification.outbound.sms", "TRUE", Boolean.class);
            currentVersion = 15;
        }

        if (currentVersion == 15) {
            replaceDemoGate();
            currentVersion = 16;
        }

        if (currentVersion == 16) {
            try (Statement stat = connection.createStatement()) {
                // Adds the 'zh' locale row before addChineseResources writes MESSAGE and
                // PORTAL_RESOURCE rows with LOCALE_ID 'zh'.
                stat.execute("INSERT IGNORE INTO LOCALE(ID, DESCRIPTION) VALUES('zh', 'Китайский')");
            }
            addChineseResources();
            currentVersion = 17;
        }

        if (currentVersion == 17) {
            modifyPasswordMessage();
            currentVersion = 18;
        }

        if (currentVersion == 18) {
            // Creates one ADVERT module for each existing portal id. Steps 19 and 22 repeat this
            // pattern for SCHEDULE and ACCESS_LIST.
            try (Statement stat = connection.createStatement();
                 ResultSet rs = stat.executeQuery("SELECT ID FROM PORTAL")) {
                while (rs.next()) {
                    int portalId = rs.getInt(1);
                    dataEditor.createModule(ModuleNameV1.ADVERT, portalId);
                }
            }
            currentVersion = 19;
        }

        if (currentVersion == 19) {
            try (Statement stat = connection.createStatement();
                 ResultSet rs = stat.executeQuery("SELECT ID FROM PORTAL")) {
                while (rs.next()) {
                    int portalId = rs.getInt(1);
                    dataEditor.createModule(ModuleNameV1.SCHEDULE, portalId);
                }
            }
            currentVersion = 20;
        }

        if (currentVersion == 20) {
            logger.info(upgradeStepPattern, currentVersion);
            addCustomHtml("out-of-service", "OutOfService page");
            currentVersion = 21;
        }

        if (currentVersion == 21) {
            logger.info(upgradeStepPattern, currentVersion);
            moveSiteSuccessMessageToResources();
            currentVersion = 22;
        }

        if (currentVersion == 22) {
            try (Statement stat = connection.createStatement();
                 ResultSet rs = stat.executeQuery("SELECT ID FROM PORTAL")) {
                while (rs.next()) {
                    int portalId = rs.getInt(1);
                    dataEditor.createModule(ModuleNameV1.ACCESS_LIST, portalId);
                }
            }
            currentVersion = 23;
        }

        if (currentVersion == 23) {
            logger.info(upgradeStepPattern, currentVersion);
            // Runs the same helper as step 21. Portals that already have a 'success' binding get
            // no new resource, and only leftover messages are deleted.
            moveSiteSuccessMessageToResources();
            currentVersion = 24;
        }

        if (currentVersion == 24) {
            logger.info(upgradeStepPattern, currentVersion);
            addCustomHtml("mac-error", "MAC error page");
            currentVersion = 25;
        }

        if (currentVersion == 25) {
            // Only logs the reminder; no NBI user data is changed here.
            logger.info("Please change NBI user to 'softwlc_service'. See details in the documentation");
            setOldButtonLabels();
            currentVersion = 26;
        }

        return currentVersion;
    }


    /**
     * For each of four locales, builds a path such as "portal-main/html/zh/welcome.html" for alias
     * "welcome". It installs that resource in the "root" domain only when findResource returns -1,
     * then binds it under the alias for every portal. If the resource is already found, that
     * locale is skipped entirely, including the binding.
     */
    private void addCustomHtml(String pageAlias, String description) throws SQLException {
        for (String lang : new String[]{"ru", "en", "kk", "zh"}) {
            String fullName = "portal-main/html/" + lang + "/" + pageAlias + ".html";
            String mimeType = "html";
            String domain = "root";

            if (dataEditor.findResource(fullName, mimeType, domain) == -1) {
                int resourceId = dataEditor.installResource(fullName, pageAlias + ".html", description, mimeType, domain);
                try (PreparedStatement ps = connection.prepareStatement("SELECT p.id FROM PORTAL p")) {
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        // When a portal already has a binding for this alias and locale, the
                        // existing resource id is kept and only the tooltip is refreshed.
                        // Otherwise the newly installed resource is bound.
                        int bindResId = dataEditor.checkResourceBind(rs.getInt(1), pageAlias, lang);
                        if (bindResId == -1) {
                            bindResource(rs.getInt(1), resourceId, pageAlias, lang, description);
                        } else {
                            bindResource(rs.getInt(1), bindResId, pageAlias, lang, description);
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the next RESOURCE id from DataEditorV1, stores the text as a UTF-8 blob with the
     * current date, and returns the id so the caller can bind it.
     */
    private int saveTextResource(String data, String shortResourceName, String description, String mimeTypeId, String domain)
            throws SQLException {
        int id = dataEditor.getNextId("RESOURCE");
        String query = "INSERT INTO RESOURCE(id, name, content, date, description, mime_type_id, domain) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.setString(2, shortResourceName);
            ps.setBlob(3, new ByteArrayInputStream(data.getBytes(UTF_8)));
            // java.sql.Date built from the current millis, so the row records when it was created.
            ps.setDate(4, new Date(System.currentTimeMillis()));
            ps.setString(5, description);
            ps.setString(6, mimeTypeId);
            ps.setString(7, domain);
            ps.executeUpdate();
        }
        return id;
    }

    /**
     * Upsert keyed by portal, locale and alias. It inserts a binding when checkResourceBind
     * returns -1 and otherwise points the existing binding at resourceId with the new tooltip.
     */
    private void bindResource(int portalId, int resourceId, String alias, String localeId, String toolTip) throws SQLException {
        int bindResId = dataEditor.checkResourceBind(portalId, alias, localeId);
        if (bindResId == -1) {
            String query = "INSERT INTO PORTAL_RESOURCE(PORTAL_ID, RESOURCE_ID, LOCALE_ID, ALIAS, TOOLTIP) VALUES (?, ?, ?, ?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setInt(1, portalId);
                ps.setInt(2, resourceId);
                ps.setString(3, localeId);
                ps.setString(4, alias);
                ps.setString(5, toolTip);
                ps.executeUpdate();
            }
        } else {
            String query = "UPDATE PORTAL_RESOURCE SET RESOURCE_ID=?, TOOLTIP=? WHERE PORTAL_ID=? AND LOCALE_ID=? AND ALIAS=?";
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

    /**
     * Deletes the property from every module whose name matches, in one statement. On failure it
     * logs the property and module and rethrows the original exception.
     */
    private void deleteProperty(ModuleNameV1 moduleName, String property) throws SQLException {
        try (PreparedStatement propertyExist = connection.prepareStatement("DELETE FROM PROPERTY WHERE MODULE_ID IN (SELECT m.id FROM MODULE m WHERE m.name=?) AND NAME=?")) {
            propertyExist.setString(1, moduleName.value());
            propertyExist.setString(2, property);
            propertyExist.executeUpdate();
        } catch (Exception ex) {
            logger.error("Could not delete property %s for module '%s'", property, moduleName);
            throw ex;
        }
    }

    /**
     * Returns the ids of all modules with this name, in result order, or an empty list when there
     * are none.
     */
    private List<Integer> getModuleIds(ModuleNameV1 moduleName) throws SQLException {
        String moduleQuery = "SELECT m.ID FROM MODULE m WHERE m.NAME=?";
        try (PreparedStatement moduleStmt = connection.prepareStatement(moduleQuery)) {
            moduleStmt.setString(1, moduleName.value());
            try (ResultSet rs = moduleStmt.executeQuery()) {
                List<Integer> moduleIds = new ArrayList<>();
                while (rs.next()) {
                    int moduleId = rs.getInt(1);
                    moduleIds.add(moduleId);
                }
                return moduleIds;
            }
        }
    }

    /**
     * Loads every portal into memory first, so callers can run further statements while iterating
     * without holding this result set open.
     */
    private List<PortalV1> getPortals() throws SQLException {
        String query = "SELECT ID, NAME, DOMAIN FROM PORTAL";
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(query)) {
            List<PortalV1> portals = new ArrayList<>();
            while (rs.next()) {
                int portalId = rs.getInt(1);
                String portalName = rs.getString(2);
                String portalDomain = rs.getString(3);
                portals.add(new PortalV1(portalId, portalName, portalDomain));
            }
            return portals;
        }
    }

    /**
     * Returns the first matching message text, or null when the portal has no message for that key
     * and locale.
     */
    @Nullable
    private String getMessage(int portalId, String lang, String msgKey) throws SQLException {
        String query = "SELECT MESSAGE FROM MESSAGE WHERE MSG_KEY=? AND LOCALE_ID=? AND PORTAL_ID=?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, msgKey);
            statement.setString(2, lang);
            statement.setInt(3, portalId);

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    return rs.getString(1);
                } else {
                    return null;
                }
            }
        }
    }

    private void deleteMessage(int portalId, String lang, String msgKey) throws SQLException {
        String query = "DELETE FROM MESSAGE WHERE MSG_KEY=? AND LOCALE_ID=? AND PORTAL_ID=?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, msgKey);
            statement.setString(2, lang);
            statement.setInt(3, portalId);
            statement.executeUpdate();
        }
    }

    /**
     * Returns the first stored value, or null. A missing property and a NULL value both yield
     * null.
     */
    @Nullable
    private String getProperty(int moduleId, String name) throws SQLException {
        String selectQuery = "SELECT p.value FROM PROPERTY p WHERE p.NAME=? AND p.MODULE_ID=?";
        try (PreparedStatement propertyExist = connection.prepareStatement(selectQuery)) {
            propertyExist.setString(1, name);
            propertyExist.setInt(2, moduleId);

            try (ResultSet selectRs = propertyExist.executeQuery()) {
                if (selectRs.next()) {
                    return selectRs.getString(1);
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Every resource bound under alias 'custom' is read as UTF-8 CSS and converted to JSON by
     * CustomCssConverter. Keys missing from the result are filled from the bundled default style.
     * The JSON is written back into the same resource row with two-space indentation. After that
     * loop, the aliases and resource metadata are switched to 'style'.
     */
    private void convertCustomCss() throws SQLException {
        CustomCssConverter converter = new CustomCssConverter();
        String prSelectSql = "SELECT RESOURCE_ID FROM PORTAL_RESOURCE WHERE ALIAS = ?";
        String resSelectSql = "SELECT CONTENT FROM RESOURCE WHERE ID = ?";
        String resUpdateSql = "UPDATE RESOURCE SET CONTENT = ? WHERE ID = ?";
        try (PreparedStatement customSelectStat = connection.prepareStatement(prSelectSql);
             PreparedStatement resSelectStat = connection.prepareStatement(resSelectSql);
             PreparedStatement resUpdateStat = connection.prepareStatement(resUpdateSql)) {
            // The three statements are prepared once and reused for every linked row; only the
            // parameters change per iteration.
            customSelectStat.setString(1, "custom");

            try (ResultSet cssLinkResult = customSelectStat.executeQuery()) {
                while (cssLinkResult.next()) {
                    int cssResId = cssLinkResult.getInt(1);
                    resSelectStat.setInt(1, cssResId);

                    String css;
                    try (ResultSet resResult = resSelectStat.executeQuery()) {
                        if (resResult.next()) {
                            Blob cssBlob = resResult.getBlob(1);
                            try (InputStream is = cssBlob.getBinaryStream()) {
                                css = IOUtils.toString(is, UTF_8);
                            } catch (IOException ioException) {
                                throw new SQLException("Failed to read CSS with id " + cssResId, ioException);
                            } finally {
                                // Frees the blob in finally, so it is released whether or not
                                // reading succeeds.
                                cssBlob.free();
                            }
                        } else {
                            // A binding that points to a missing RESOURCE row aborts the migration
                            // rather than being skipped.
                            throw new SQLException("Consistency check failed for resource " + cssResId);
                        }
                    }

                    JSONObject styleJson = converter.convert(css);

                    // The default style is re-read for each resource. Keys produced by the
                    // converter always win, and only absent keys are copied from the default.
                    try (InputStream is = getClass().getResourceAsStream("/portal-main/style.json")){
                        JSONObject defaultStyle = new JSONObject(IOUtils.toString(is, UTF_8));
                        for (String key : defaultStyle.keySet()) {
                            if (!styleJson.has(key)) {
                                styleJson.put(key, defaultStyle.get(key));
                            }
                        }
                    } catch (IOException ioException) {
                        throw new RuntimeException(ioException);
                    }

                    Blob blob = connection.createBlob();
                    try {
                        // Blob positions are 1-based, so writing at 1 fills the new blob from its
                        // start.
                        blob.setBytes(1, styleJson.toString(2).getBytes(UTF_8));
                        resUpdateStat.setBlob(1, blob);
                        resUpdateStat.setInt(2, cssResId);
                        resUpdateStat.executeUpdate();
                    } finally {
                        blob.free();
                    }
                }
            }
        }

        try (Statement stat = connection.createStatement()) {
            // Must run after the loop, because the loop's query selects alias 'custom'. The second
            // update then relies on the aliases already being 'style' to find the resources to
            // rename as style.json with MIME type json.
            stat.executeUpdate("UPDATE PORTAL_RESOURCE SET ALIAS = 'style' WHERE ALIAS = 'custom'");
            stat.executeUpdate("UPDATE RESOURCE r SET NAME = 'style.json', MIME_TYPE_ID = 'json' WHERE (SELECT count(*) FROM PORTAL_RESOURCE WHERE RESOURCE_ID = r.ID AND ALIAS = 'style') > 0");
        }
    }

    /**
     * For each CONFIG module, sets authMethod.demo from the old sms.gate property. A missing value
     * or "none" gives TRUE, and any other value such as "smpp" gives FALSE. sms.gate is then
     * removed from all CONFIG modules.
     */
    private void replaceDemoGate() throws SQLException {
        ModuleNameV1 moduleName = ModuleNameV1.CONFIG;
        String oldParamName = "sms.gate";
        for (Integer moduleId : getModuleIds(moduleName)) {
            String smsGate = getProperty(moduleId, oldParamName);
            // Boolean.toString gives "true" or "false", which is upper-cased to match the "TRUE"
            // form used elsewhere in this class.
            Boolean demoMode = smsGate == null || "none".equals(smsGate);
            dataEditor.setProperty(moduleId, "authMethod.demo", demoMode.toString().toUpperCase(), Boolean.class);
        }
        deleteProperty(moduleName, oldParamName);
    }

    /**
     * Phase one inserts every key of the bundled Chinese properties file as a 'zh' message for
     * each portal. Phase two mirrors each 'ru' PORTAL_RESOURCE binding as a 'zh' binding. Shared
     * aliases reuse the same resource id. Other aliases get a new resource, taken from a bundled
     * zh HTML file when one exists and copied from the ru resource otherwise.
     */
    private void addChineseResources() throws SQLException {
        try (InputStream msgStream = getClass().getResourceAsStream("/messageCustom_zh.properties")) {
            Properties properties = new Properties();
            // Reads the properties through a UTF-8 reader so Chinese text is decoded correctly
            // rather than as ISO-8859-1.
            properties.load(new InputStreamReader(msgStream, UTF_8));

            String insMsgSql = "INSERT INTO MESSAGE(MSG_KEY, MESSAGE, LOCALE_ID, PORTAL_ID) VALUES (?, ?, ?, ?)";
            try (PreparedStatement portalStat = connection.prepareStatement("SELECT ID FROM PORTAL");
                 PreparedStatement msgStat = connection.prepareStatement(insMsgSql)) {

                try (ResultSet portalIds = portalStat.executeQuery()) {
                    while (portalIds.next()) {
                        int portalId = portalIds.getInt(1);

                        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
                            String msgKey = (String) entry.getKey();
                            String text = (String) entry.getValue();

                            msgStat.setString(1, msgKey);
                            msgStat.setString(2, text);
                            msgStat.setString(3, "zh");
                            msgStat.setInt(4, portalId);
                            msgStat.execute();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

        // Inserts without a column list, so the bound values follow the table's column order:
        // portal, resource, alias, then the fixed 'zh' locale and a NULL tooltip.
        String insLinkSql = "INSERT INTO PORTAL_RESOURCE VALUES (?, ?, ?, 'zh', NULL)";
        String insResSql = "INSERT INTO RESOURCE(ID, NAME, CONTENT, MIME_TYPE_ID, DOMAIN) VALUES (?, ?, ?, ?, ?)";
        String duplicateResSql = "INSERT INTO RESOURCE (ID, NAME, CONTENT, MIME_TYPE_ID, DOMAIN) SELECT ?, s.NAME, s.CONTENT, s.MIME_TYPE_ID, s.DOMAIN FROM RESOURCE s WHERE ID = ?";
        try (Statement stat = connection.createStatement();
             PreparedStatement insLink = connection.prepareStatement(insLinkSql);
             PreparedStatement insRes = connection.prepareStatement(insResSql);
             PreparedStatement duplicateRes = connection.prepareStatement(duplicateResSql)) {
            // SELECT * is read by position: column 1 is the portal id, 2 the resource id and 3 the
            // alias.
            try (ResultSet rs = stat.executeQuery("SELECT * FROM PORTAL_RESOURCE WHERE LOCALE_ID = 'ru'")) {
                while (rs.next()) {
                    int portalId = rs.getInt(1);
                    String alias = rs.getString(3);
                    int newResourceId;
                    if (isSharedAlias(alias)) {
                        newResourceId = rs.getInt(2);
                    } else {
                        // Takes the id up front; both the file insert and the row copy below use
                        // it.
                        newResourceId = dataEditor.getNextId("RESOURCE");
                        String resourcePath = "/portal-main/html/zh/" + alias + ".html";
                        try (InputStream htmlStream = getClass().getResourceAsStream(resourcePath)) {
                            if (htmlStream != null) {
                                insRes.setInt(1, newResourceId);
                                insRes.setString(2, alias + "_zh.html");
                                // The driver reads the stream while the insert executes, and the
                                // stream is closed only after that.
                                insRes.setBlob(3, htmlStream);
                                insRes.setString(4, "html");
                                insRes.setString(5, "");
                                insRes.execute();
                            } else {
                                // With no bundled zh file, the ru resource row is duplicated under
                                // the new id, so each locale still has its own row.
                                duplicateRes.setInt(1, newResourceId);
                                duplicateRes.setInt(2, rs.getInt(2));
                                duplicateRes.execute();
                            }
                        } catch (IOException ioException) {
                            throw new RuntimeException(ioException);
                        }
                    }
                    insLink.setInt(1, portalId);
                    insLink.setInt(2, newResourceId);
                    insLink.setString(3, alias);
                    insLink.execute();
                }
            }
        }
    }

    /**
     * Rewrites sms.msg.template messages only when the text exactly equals one of three old
     * templates, so customised templates are left untouched. Each replacement puts %password% at
     * the start of the message.
     */
    private void modifyPasswordMessage() throws SQLException {
        String paramName = "sms.msg.template";
        Map<String, String> replacements = new HashMap<>();
        replacements.put("Access to'%ssid%'. Login: %phone%. Pwd: %password%", "%password% - access code to '%ssid%'. Login: %phone%");
        replacements.put("Доступ к '%ssid%'. Логин: %phone%. Пароль: %password%", "%password% - код доступа к '%ssid%'. Логин: %phone%");
        replacements.put("қол '%ssid%'. кіру: %phone%. пароль : %password%", "%password% - қатынау коды '%ssid%'. Қолданушы аты: %phone%");

        String sql = "UPDATE MESSAGE SET MESSAGE = ? WHERE MSG_KEY = ? AND MESSAGE = ?";
        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            // The key parameter is the same for every replacement, so it is bound once before the
            // loop.
            stat.setString(2, paramName);
            for (Map.Entry<String,String> entry : replacements.entrySet()) {
                String newValue = entry.getValue();
                String oldValue = entry.getKey();

                stat.setString(1, newValue);
                stat.setString(3, oldValue);
                stat.execute();
            }
        }
    }

    /**
     * For each portal and each of four languages, when no 'success' binding exists, creates an
     * HTML resource named like "success_en.html" in the portal's domain and binds it. For example,
     * portal 7 with no stored English message gets "<h2>Congratulations, ...</h2>" built from the
     * default text. Any stored site.success.message is deleted whether or not a binding was
     * created.
     */
    private void moveSiteSuccessMessageToResources() throws SQLException {
        String msgKey = "site.success.message";
        String alias = "success";
        String mimeType = "html";
        List<Pair<String, String>> defaultMessages = Arrays.asList(
                new ImmutablePair<>("ru", "Поздравляем, при нажатии на кнопку 'Продолжить' Вы получите доступ к сети Интернет!"),
                new ImmutablePair<>("en", "Congratulations, if you click on 'Continue' you will get access to the Internet!"),
                new ImmutablePair<>("kk", "Құттықтаймыз, ‘Жалғастыру’ түймесін басқаннан кейін, Сіз Интернет желісіне қосыласыз!"),
                new ImmutablePair<>("zh", "恭喜您，点击 “继续” 按钮后您就可以访问因特网网络啦！"));
        String description = "Success page";

        for (PortalV1 portal : getPortals()) {
            for (Pair<String, String> pair : defaultMessages) {
                String lang = pair.getLeft();
                String shortName = "success_" + lang + ".html";
                String message = getMessage(portal.getId(), lang, msgKey);
                int bindResId = dataEditor.checkResourceBind(portal.getId(), alias, lang);
                if (bindResId == -1) {
                    // A stored message takes precedence; the built-in default is used only when
                    // getMessage returned null.
                    String html = "<h2>" + (message == null ? pair.getRight() : message) + "</h2>";
                    int resourceId = saveTextResource(html, shortName, description, mimeType, portal.getDomain());
                    bindResource(portal.getId(), resourceId, alias, lang, description);
                }
                if (message != null) {
                    deleteMessage(portal.getId(), lang, msgKey);
                }
            }
        }
    }

    /**
     * Adds eight labels, two keys for each of four languages. For each label, a single INSERT
     * IGNORE ... SELECT writes one row per portal except the one named 'default'. Rows that
     * collide with existing keys are skipped instead of failing.
     */
    private void setOldButtonLabels() throws SQLException {
        List<Triple<String, String, String>> labels = Arrays.asList(
                new ImmutableTriple<>("portal.index.register_button", "ru", "У меня нет пароля"),
                new ImmutableTriple<>("portal.index.auth_button.label", "ru", "У меня есть пароль"),
                new ImmutableTriple<>("portal.index.register_button", "en", "I don`t have a password"),
                new ImmutableTriple<>("portal.index.auth_button.label", "en", "I have a password"),
                new ImmutableTriple<>("portal.index.register_button", "kk", "Менде құпиясөз жоқ"),
                new ImmutableTriple<>("portal.index.auth_button.label", "kk", "Менде құпиясөз бар"),
                new ImmutableTriple<>("portal.index.register_button", "zh", "我没有密码"),
                new ImmutableTriple<>("portal.index.auth_button.label", "zh", "我有一个密码"));
        String sql = "INSERT IGNORE INTO MESSAGE(PORTAL_ID, MSG_KEY, LOCALE_ID, MESSAGE) SELECT ID, ?, ?, ? FROM PORTAL WHERE NAME != 'default';";
        try (PreparedStatement stat = connection.prepareStatement(sql)) {
            for (Triple<String, String, String> label : labels) {
                stat.setString(1, label.getLeft());
                stat.setString(2, label.getMiddle());
                stat.setString(3, label.getRight());
                stat.executeUpdate();
            }
        }
    }

    /**
     * Example results: "logo" and "favicon" are shared, "header-img" and "bg-image" are shared by
     * suffix, and "welcome" is not.
     */
    private boolean isSharedAlias(String alias) {
        // Shared resources are reused across locales instead of being copied
        return switch (alias) {
            case "favicon", "background", "logo" -> true;
            default -> alias.endsWith("-img") || alias.endsWith("-image");
        };
    }

    /**
     * Snapshot of one PORTAL row as read by getPortals. Its values are set once in the constructor
     * and only read afterwards.
     */
    private static class PortalV1 {
        private int id;
        private String name;
        private String domain;

        PortalV1(int id, String name, String domain) {
            this.id = id;
            this.name = name;
            this.domain = domain;
        }

        int getId() {
            return id;
        }

        String getName() {
            return name;
        }

        String getDomain() {
            return domain;
        }
    }
}
