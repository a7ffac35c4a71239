/*
 * Moves a legacy database from version 3700 to 3704 by adding a timestamp column and seeding
 * per-language data for every portal. upgrade reads all portal ids and the ids of default image
 * resources, then runs each numbered step whose version matches and moves the counter forward. The
 * language steps load message bundles from the classpath into messages, load page, style and
 * redirect content through ContentLoader into portal_resources, and link the default images in
 * resource_links. The final step inserts the access-limited page for every language. All SQL runs
 * on the connection given to the constructor.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.management.content.ContentLoader;

/**
 * Миграция до {@code 37} версии
 */
public class SchemaV37Migration implements MigrationLegacy {

    private final Connection connection;
    /**
     * Supplies the text of the HTML pages and the style file that are stored as portal resources.
     */
    private final ContentLoader contentLoader;

    public SchemaV37Migration(Connection connection, ContentLoader contentLoader) {
        this.connection = connection;
        this.contentLoader = contentLoader;
    }

    /**
     * The portal ids and default resources are queried on every call, before any step and even
     * when no step matches. Each step runs only when version equals its number and then increments
     * it, so 3702 runs the 3702 and 3703 steps and returns 3704.
     */
    @Override
    public int upgrade(int version) throws SQLException {
        List<Integer> portalIds = getPortalIds();
        Map<Integer, String> resources = getDefaultResources();

        if (version == 3700) {
            addUpdatedColumnToResourceLinks();
            version++;
        }

        if (version == 3701) {
            // These three languages are seeded for every portal in one pass of the messages,
            // resources and links inserts.
            List<PortalLanguage> locales = Arrays.asList(PortalLanguage.JAPANESE, PortalLanguage.MONGOLIAN, PortalLanguage.BURYAT);
            updateResourceTables(portalIds, locales, resources);
            version++;
        }

        if (version == 3702) {
            List<PortalLanguage> locales = Collections.singletonList(PortalLanguage.UZBEK);
            updateResourceTables(portalIds, locales, resources);
            version++;
        }

        if (version == 3703) {
            // Unlike the language steps, this inserts one page for every PortalLanguage value
            // instead of a chosen list.
            setResourceForAllLanguages(portalIds, Collections.singletonList(LinkName.PAGE_ACCESS_LIMITED));
            version++;
        }

        return version;
    }

    /**
     * Inserts one row per portal, language and link name. For example, 2 portals, N languages and
     * 1 link give 2·N rows.
     */
    private void setResourceForAllLanguages(List<Integer> portalIds, List<LinkName> linkNames) throws SQLException {
        for (Integer portalId : portalIds) {

            for (PortalLanguage language : PortalLanguage.values()) {
                setHtmlResource(portalId, language, linkNames);
            }
        }
    }

    /**
     * Обновляет языковые таблицы resources и messages для языков
     */
    private void updateResourceTables(List<Integer> portalIds, List<PortalLanguage> locales,
                                      Map<Integer, String> defaultResources) throws SQLException {

        // Order: messages first, then page and style resources, then image links. An IOException
        // from reading a bundle is wrapped in RuntimeException, while a SQLException propagates
        // unchanged.
        try {
            updateMessages(portalIds, locales);
            updateResources(portalIds, locales);
            updateResourceLinks(portalIds, defaultResources, locales);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void addUpdatedColumnToResourceLinks() throws SQLException {
        try (final Statement stmt = connection.createStatement()) {
            // The column is added without a default, and this UPDATE then stamps every existing
            // row with the current time; it must follow the ALTER because the column does not
            // exist before it.
            stmt.execute("ALTER TABLE resource_links ADD COLUMN updated TIMESTAMP");
            stmt.execute("UPDATE resource_links SET updated = CURRENT_TIMESTAMP");
        }
    }

    /**
     * A SQLException here is rethrown as a RuntimeException, so upgrade fails before any step
     * runs.
     */
    private List<Integer> getPortalIds() {
        final String query = "SELECT id FROM portals";
        List<Integer> list = new ArrayList<>();
        try (PreparedStatement portalStat = connection.prepareStatement(query)) {

            final ResultSet resultSet = portalStat.executeQuery();
            while (resultSet.next()) {
                int portalId = resultSet.getInt(1);
                list.add(portalId);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /*
     * Перенос строк локализации в БД
     */
    private void updateMessages(List<Integer> portalIds, List<PortalLanguage> locales)
            throws SQLException, IOException {

        final String query = "INSERT INTO messages (portal_id, lang, name, text) VALUES (?, ?, ?, ?)";

        for (Integer id : portalIds) {

            for (PortalLanguage language : locales) {
                Properties bundle = new Properties();
                // The bundle name is built from the language's toString. A missing bundle makes in
                // null, and the InputStreamReader constructor then throws NullPointerException.
                try (final InputStream in = getClass().getResourceAsStream("/messageCustom_" + language + ".properties");
                     final Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    // A Reader with UTF-8 is used because Properties.load on a raw stream assumes
                    // ISO-8859-1.
                    bundle.load(reader);
                }
                Set<Map.Entry<Object, Object>> entries = bundle.entrySet();
                for (Map.Entry<Object, Object> entry : entries) {
                    String key = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    MessageName name = MessageName.byValue(key);
                    // Any key in the bundle that MessageName does not recognise aborts the whole
                    // migration at this point.
                    if (name == null) {
                        throw new IllegalStateException("Unknown message name: " + key);
                    }
                    // A fresh statement is prepared and executed for each entry, so each message
                    // is inserted on its own rather than in a batch.
                    try (final PreparedStatement stmt = connection.prepareStatement(query)) {
                        stmt.setInt(1, id);
                        stmt.setString(2, language.getTag());
                        stmt.setString(3, name.value());
                        stmt.setString(4, value);
                        stmt.execute();
                    }
                }
            }
        }
    }

    /**
     * Перенос стандартных ресурсов
     */
    private void updateResources(List<Integer> portalIds, List<PortalLanguage> locales) throws SQLException {
        // Loaded once and reused for every portal and language in the loops below.
        final TextContent style = contentLoader.loadText("/style.json");
        final TextContent redirectUrl = new TextContent(MimeTypes.PLAINTEXT, "http://redirect.example");

        final List<LinkName> pages = Arrays.asList(LinkName.PAGE_INDEX, LinkName.PAGE_AGREEMENT, LinkName.PAGE_PROMO_AGREEMENT,
                LinkName.PAGE_HELP, LinkName.PAGE_ACCESS_DENIED, LinkName.PAGE_CREDIT_LIMIT, LinkName.PAGE_WELCOME,
                LinkName.PAGE_OUT_OF_SERVICE);

        for (Integer portalId : portalIds) {

            for (PortalLanguage language : locales) {
                setHtmlResource(portalId, language, pages);
                // Each portal and language gets 10 rows: the 8 pages plus style and redirect URL.
                // For 2 portals in the 3701 step with 3 languages, that is 2·3·10 = 60 inserts.
                setResource(portalId, LinkName.STYLE, language, "application/json", style.getBytes());
                setResource(portalId, LinkName.REDIRECT_URL, language, "text/plain", redirectUrl.getBytes());
            }
        }
    }

    private void setHtmlResource(Integer portalId, PortalLanguage language, List<LinkName> linkNames)
            throws SQLException {
        for (LinkName linkName : linkNames) {
            // The file path uses the language's toString, while the lang column gets
            // language.getTag().
            final TextContent content = contentLoader.loadText("/html/" + language + "/" + linkName.value() + ".html");
            setResource(portalId, linkName, language, "text/html", content.getBytes());
        }
    }

    private void setResource(final int portalId, LinkName linkName, PortalLanguage language, String contentType,
                             byte[] bytes) throws SQLException {
        final String query = "INSERT INTO portal_resources " +
                "(portal_id, link_name, lang, mime_type, content) VALUES (?,?,?,?,?)";

        try (final PreparedStatement stmt = connection.prepareStatement(query)) {
            stmt.setInt(1, portalId);
            stmt.setString(2, linkName.value());
            stmt.setString(3, language.getTag());
            stmt.setString(4, contentType);
            // The bytes are passed as a stream to setBlob, so content is stored as a binary column
            // value.
            stmt.setBlob(5, new ByteArrayInputStream(bytes));
            stmt.execute();
        }
    }

    /**
     * Maps each resources row id to the value paired with its file name in
     * ContentLoader.DEFAULT_IMAGES. That value later becomes the link name. A file name with no
     * row adds nothing, and several rows with the same file name each add an entry.
     */
    private Map<Integer, String> getDefaultResources() {
        Map<Integer, String> map = new HashMap<>();
        final String query = "SELECT id FROM resources WHERE file_name=?";


        for (Map.Entry entry : ContentLoader.DEFAULT_IMAGES.entrySet()) {
            try (PreparedStatement portalStat = connection.prepareStatement(query)) {
                portalStat.setString(1, entry.getKey().toString());
                final ResultSet resultSet = portalStat.executeQuery();
                while (resultSet.next()) {
                    int id = resultSet.getInt(1);
                    map.put(id,entry.getValue().toString());
                }
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        return map;
    }

    /**
     * Builds one batch with a row for each portal, language and resource, sent by a single
     * executeBatch. For example, 2 portals, 1 language and 3 resources give 6 rows.
     */
    private void updateResourceLinks(List<Integer> portalIds,Map<Integer, String> resources,List<PortalLanguage> locales) throws SQLException {
        final String query = "INSERT INTO resource_links " +
                "(resource_id, portal_id, name, lang) VALUES (?,?,?,?)";

        try (final PreparedStatement stmt = connection.prepareStatement(query)) {
                for (Integer id : portalIds) {
                    for (PortalLanguage language : locales) {
                        for (Map.Entry resource : resources.entrySet()) {
                            stmt.setInt(1, (Integer) resource.getKey());
                            stmt.setInt(2, id);
                            stmt.setString(3, resource.getValue().toString());
                            stmt.setString(4, language.getTag());
                            stmt.addBatch();
                        }
                    }
                }
            stmt.executeBatch();
        }
    }
}
