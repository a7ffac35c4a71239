/*
 * Gives migration code one-call operations on the portal's settings and content tables (property
 * groups, properties, messages, portal resources, resource links and chunked image resources), all
 * run through the single Connection passed to the constructor. Most inserts select from the
 * portals table, so they copy a row to every portal that exists at call time. Property methods
 * find their rows through property_groups by the module's stored name, so createModule has to run
 * before createProperty for the target groups to exist. Page, message and image content comes from
 * the ContentLoader held here. Each call closes its own statements and never commits or rolls
 * back.
 */
package org.cyberix.portal.management.database.migration.tools;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.management.content.ContentLoader;

/**
 * Вспомогательный класс для работы в миграциях
 */
public final class MigrationHelper {
    /**
     * Shared by every method and never closed here; the caller owns its lifetime and transaction
     * state.
     */
    private final Connection connection;
    /**
     * Source of the HTML pages, message bundles and image files that the add methods store.
     */
    private final ContentLoader contentLoader;

    public MigrationHelper(Connection connection) {
        this.connection = connection;
        this.contentLoader = new ContentLoader();
    }

    public void createModule(Module module) throws SQLException {
        // A global module gets one row holding only module_name, while any other module gets one
        // row per portal through SELECT FROM portals. INSERT IGNORE makes MySQL skip rows that
        // clash with a unique key instead of failing.
        String query =
            module.isGlobal() ?
                "INSERT IGNORE INTO property_groups(module_name) VALUES " + "(?)" :
                "INSERT IGNORE INTO property_groups(portal_id, module_name) " + "SELECT id, ? " + "FROM portals";

        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, module.getStoredName());
            statement.executeUpdate();
        }
    }

    public <T> void createProperty(Property<T> property, Module module, T value) throws SQLException {
        module.checkBelongs(property);
        // Inserts one row into every group with the module's stored name. For example, a
        // non-global module on 3 portals gets 3 rows with the same name and value. If no such
        // group exists, nothing is inserted and no error is raised.
        String query =
            "INSERT IGNORE INTO properties(group_id, name, value) " +
            "SELECT id, ?, ? FROM property_groups WHERE module_name = ?";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            statement.setString(1, property.getName());
            // The typed value is turned into bytes by the property itself, so the same Property
            // must later be used to read it back.
            statement.setBytes(2, property.write(value));
            statement.setString(3, module.getStoredName());
            statement.executeUpdate();
        }
    }

    public <T> void changePropertyName(String oldName, Property<T> newProperty, Module module) throws SQLException {
        module.checkBelongs(newProperty);
        // The old name is a plain string and need not match any current Property. Rows are renamed
        // in every group of the module, and their updated stamp is refreshed.
        String query =
            "UPDATE properties SET name = ?, updated = CURRENT_TIMESTAMP " +
            "WHERE name = ? AND group_id IN (SELECT id FROM property_groups WHERE module_name = ?)";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            statement.setString(1, newProperty.getName());
            statement.setString(2, oldName);
            statement.setString(3, module.getStoredName());
            statement.executeUpdate();
        }
    }

    public <T> void changePropertyValue(Property<T> property, Module module, T newValue) throws SQLException {
        module.checkBelongs(property);
        // Overwrites the value in every group of the module at once, for example in all portals of
        // a non-global module.
        String query =
            "UPDATE properties SET value = ?, updated = CURRENT_TIMESTAMP " +
            "WHERE name = ? AND group_id IN (SELECT id FROM property_groups WHERE module_name = ?)";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            statement.setBytes(1, property.write(newValue));
            statement.setString(2, property.getName());
            statement.setString(3, module.getStoredName());
            statement.executeUpdate();
        }
    }

    public void deleteProperty(String name, Module module) throws SQLException {
        // Removes the named property from all groups of the module. The name is a raw string, so
        // it can be a property that no longer has a Property object.
        String query = "DELETE FROM properties WHERE name = ? AND group_id IN (SELECT id FROM property_groups WHERE module_name = ?)";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            statement.setString(1, name);
            statement.setString(2, module.getStoredName());
            statement.executeUpdate();
        }
    }

    public void deleteMessage(int portalId, String name, PortalLanguage language) throws SQLException {
        // Affects only the given portal, unlike the add methods, which fan out to all portals.
        String query = "DELETE FROM messages WHERE portal_id = ? AND name = ? AND lang = ?";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            statement.setInt(1, portalId);
            statement.setString(2, name);
            statement.setString(3, language.toString());
            statement.executeUpdate();
        }
    }


    public void deleteModule(String name) throws SQLException {
        // Matches by the raw stored name and removes the global row and all per-portal rows alike.
        String query = "DELETE FROM property_groups WHERE module_name = ?";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            statement.setString(1, name);
            statement.executeUpdate();
        }
    }

    /**
     * Moves every row of the named property into the target module's group that belongs to the
     * same portal. For example, a row in group 5 (portal 2) whose target module has group 9 for
     * portal 2 is updated from 5 to 9.
     */
    public void changePropertyModule(String name, Module module) throws SQLException {
        // Узнаем старые group_id
        String queryGetOldGroupId = "SELECT * FROM properties WHERE name = ?";
        // Finds the target group by comparing portal_id with the old group's portal_id, so each
        // portal's row stays in its own portal.
        String queryGetNewGroupId = "SELECT id FROM property_groups WHERE module_name = ? AND portal_id = (SELECT portal_id FROM property_groups WHERE id = ?)";
        String queryUpdate = "UPDATE properties SET group_id = ?, updated = CURRENT_TIMESTAMP WHERE name = ? AND group_id = ?";
        try(PreparedStatement stGetOldGroupId = connection.prepareStatement(queryGetOldGroupId)) {
            stGetOldGroupId.setString(1, name);
            ResultSet result = stGetOldGroupId.executeQuery();

            while(result.next()) {
                String oldGroupId = result.getString("group_id");
                // Найдем ему новый group_id
                try (PreparedStatement stGetNewGroupId = connection.prepareStatement(queryGetNewGroupId)) {
                    stGetNewGroupId.setString(1, module.getStoredName());
                    stGetNewGroupId.setString(2, oldGroupId);
                    try (ResultSet rsNewGroupId = stGetNewGroupId.executeQuery()) {

                        rsNewGroupId.next();

                        String newGroupId = rsNewGroupId.getString(1);
                        // Обновляем
                        if(!oldGroupId.equals(newGroupId)) {
                            // имеет смысл обновить
                            try (PreparedStatement stUpdate = connection.prepareStatement(queryUpdate)) {
                                stUpdate.setString(1, newGroupId);
                                stUpdate.setString(2, name);
                                stUpdate.setString(3, oldGroupId);
                                stUpdate.executeUpdate();
                            }
                        }
                    }
                }
            }
        }
    }

    public void addPortalResource(byte[] content, LinkName linkName, PortalLanguage portalLanguage, MimeType mimeType) throws SQLException {
        // A plain INSERT with no IGNORE, run once per portal row. A duplicate is subject to
        // whatever keys the table defines.
        String query =
            "INSERT INTO portal_resources (portal_id, link_name, lang, mime_type, content) " +
            "SELECT id, ?, ?, ?, ? FROM portals";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            statement.setString(1, linkName.value());
            statement.setString(2, portalLanguage.getTag());
            statement.setString(3, mimeType.getValue());
            statement.setBytes(4, content);
            statement.executeUpdate();
        }
    }

    public void changePortalResourceValue(int portalId, byte[] content, LinkName linkName, PortalLanguage portalLanguage) throws SQLException {
        // Changes a single portal's copy only, and refreshes its updated stamp.
        String queryUpdate = "UPDATE portal_resources SET content = ?, updated = CURRENT_TIMESTAMP WHERE portal_id = ? AND link_name = ? AND lang = ?";

        try (PreparedStatement stUpdate = connection.prepareStatement(queryUpdate)) {
            stUpdate.setBytes(1, content);
            stUpdate.setInt(2, portalId);
            stUpdate.setString(3, linkName.value());
            stUpdate.setString(4, portalLanguage.toString());

            stUpdate.executeUpdate();
        }
    }

    public void addHtmlResources(List<PortalLanguage> languages) throws SQLException, IOException {
        // Adds each default page for the given languages through addHtmlResource.
        for (LinkName linkName : ContentLoader.DEFAULT_PAGES) {
            addHtmlResource(linkName, languages);
        }
    }

    /**
     * Each language gives one insert, and each insert fans out to all portals. For example, 2
     * languages on 3 portals store 6 rows.
     */
    public void addHtmlResource(LinkName linkName, Collection<PortalLanguage> languages) throws SQLException, IOException {
        for (PortalLanguage language : languages) {
            byte[] content = contentLoader.getHtml(language, linkName);
            addPortalResource(content, linkName, language, MimeTypes.HTML);
        }
    }

    /**
     * Every key in a language's bundle must name a known MessageName. On the first unknown key, an
     * IllegalStateException stops the loop, and messages already inserted stay in place unless the
     * caller rolls back.
     */
    public void addMessages(List<PortalLanguage> languages) throws SQLException, IOException {
        for (PortalLanguage language : languages) {
            Properties properties = contentLoader.getMessages(language);

            Set<Map.Entry<Object, Object>> entries = properties.entrySet();

            for (Map.Entry<Object, Object> entry : entries) {
                // The casts assume String keys and values, which is what Properties hold when
                // loaded from a file.
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();

                MessageName messageName = MessageName.byValue(key);
                if (messageName == null) {
                    throw new IllegalStateException("Unknown message name: " + key);
                }

                addMessage(messageName, language, value);
            }
        }
    }

    public void addMessage(MessageName messageName, PortalLanguage language, String text) throws SQLException {
        String query =
            "INSERT INTO messages (portal_id, lang, name, text) " +
                "SELECT id, ?, ?, ? FROM portals";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            statement.setString(1, language.getTag());
            statement.setString(2, messageName.value());
            statement.setString(3, text);
            statement.executeUpdate();
        }
    }

    public void addResourceLink(Map<String, String> links, Collection<PortalLanguage> languages) throws SQLException {
        // The map key is a resource file_name and the value is the link name. The cross join with
        // portals inserts one link per portal for each resource with that file name.
        String query =
            "INSERT INTO resource_links (resource_id, portal_id, name, lang) "
                + "SELECT r.id, p.id, ?, ? "
                + "FROM resources r, portals p WHERE r.file_name = ?";

        try (
            PreparedStatement statement = connection.prepareStatement(query)
        ) {
            // Для каждого языка и для каждой ссылки
            for (PortalLanguage language : languages) {
                // All pairs are batched and sent once at the end. For example, 2 languages and 3
                // links queue 6 statements.
                for (Map.Entry<String, String> imageEntry : links.entrySet()) {
                    statement.setString(1, imageEntry.getValue());
                    statement.setString(2, language.getTag());
                    statement.setString(3, imageEntry.getKey());
                    statement.addBatch();
                }
            }

            statement.executeBatch();
        }
    }

    /**
     * Stores the image's metadata row first, then writes its bytes as resource_chunks rows keyed
     * by the generated resource id and the start offset.
     */
    public void addImage(AccessScope scope, String path, String description) throws SQLException, IOException {
        String query =
            "INSERT INTO resources (scope, file_name, description, mime_type, size, chunk_size, metadata, preview) "
                + "VALUES(?, ?, ?, ?, ?, ?, ?, ?)";

        String chunkQuery =
            "INSERT INTO resource_chunks (resource_id, start_offset, data) VALUES (?, ?, ?)";

        ContentSource source = contentLoader.loadImage(path);
        String filename = new File(path).getName();
        long size = source.getSize();

        try (
            PreparedStatement resStatement =
                connection.prepareStatement(query, PreparedStatement.RETURN_GENERATED_KEYS);
            PreparedStatement chunkStatement =
                connection.prepareStatement(chunkQuery);
        ) {
            resStatement.setString(1, scope.value());
            resStatement.setString(2, filename);
            resStatement.setString(3, description);
            resStatement.setString(4, source.getMimeType().toString());
            resStatement.setLong(5, size);
            // The chunk size recorded here must equal the buffer capacity and the loop step below,
            // or readers would compute wrong offsets.
            resStatement.setInt(6, 262144);
            resStatement.setString(7, source.getMetaData().toJson().toString(0));
            resStatement.setBytes(8, source.getPreview());
            resStatement.executeUpdate();

            // The generated key links every chunk row to this resource. Without a key the method
            // stops before writing any chunks.
            ResultSet set = resStatement.getGeneratedKeys();
            if (!set.next()) {
                throw new RuntimeException("Database did not return a resource id");
            }
            int resourceId = set.getInt(1);

            byte[] chunk;
            ByteBuffer chunkBuffer = ByteBuffer.allocate(262144);
            // For example, size 600000 gives offsets 0, 262144 and 524288, and the last chunk
            // holds 75712 bytes.
            for (int offset = 0; offset < size; offset += 262144) {
                chunkBuffer.clear();
                source.getContentChannel().read(chunkBuffer);
                // limit becomes the number of bytes actually read
                chunkBuffer.flip();
                // A full buffer is passed as its backing array directly. A shorter read is copied
                // up to the limit, so bytes left from the previous chunk are not stored.
                if (chunkBuffer.limit() == chunkBuffer.capacity()) {
                    chunk = chunkBuffer.array();
                } else {
                    chunk = Arrays.copyOf(chunkBuffer.array(), chunkBuffer.limit());
                }
                chunkStatement.setInt(1, resourceId);
                chunkStatement.setInt(2, offset);
                chunkStatement.setBytes(3, chunk);
                // Each chunk is executed on its own rather than batched.
                chunkStatement.execute();
            }
        }
    }
}
