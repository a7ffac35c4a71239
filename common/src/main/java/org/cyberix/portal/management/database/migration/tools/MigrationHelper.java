/*
 * Wraps a JDBC connection with operations that migration scripts call to create, rename, revalue,
 * move and delete settings modules and settings, and to seed messages, page resources, resource
 * links, images and mail templates. Settings live in two tables: property_groups rows tie a module
 * name to a portal (or form a single row with no portal for global modules), and properties rows
 * point at them through group_id, so most property statements find their groups by module_name
 * through a subquery. Many inserts select from portals, so one call writes one row per portal that
 * exists at that moment. HTML, message and image content comes from the ContentLoader, while mail
 * templates come from a classpath resource bundle. No method commits or closes the connection;
 * each one prepares and closes its own statements.
 */
package org.cyberix.portal.management.database.migration.tools;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.commons.lang3.LocaleUtils;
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
 * Класс с методами, которые помогают писать SQL миграции.
 *
 */
@SuppressWarnings({"checkstyle:ClassFanOutComplexity", "checkstyle:MethodCount"})
public final class MigrationHelper {
    // Used by every method. The helper never commits, rolls back or closes it, so transaction
    // handling belongs to the caller.
    private final Connection connection;
    // Supplies page HTML, message properties and image sources; the settings and mail-template
    // methods do not use it.
    private final ContentLoader contentLoader;

    /**
     * Конструктор.
     *
     * @param connection SQL connection
     * @param contentLoader ContentLoader
     */
    public MigrationHelper(final Connection connection, final ContentLoader contentLoader) {
        this.connection = connection;
        this.contentLoader = contentLoader;
    }

    /**
     * Создание модуля настроек.
     *
     * @param module модуль
     * @throws SQLException SQLException
     */
    public void createModule(final Module module) throws SQLException {
        final String query;
        // A global module gets one group row with no portal_id. Otherwise the INSERT ... SELECT
        // creates one group per portals row, for example three rows when three portals exist.
        if (module.isGlobal()) {
            // INSERT IGNORE (MySQL) skips rows that would break a unique key, so running this
            // again for the same module adds nothing instead of failing.
            query = "INSERT IGNORE INTO property_groups(module_name) VALUES (?)";
        } else {
            query = "INSERT IGNORE INTO property_groups(portal_id, module_name) SELECT id, ? FROM portals";
        }
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, module.getStoredName());
            statement.executeUpdate();
        }
    }

    /**
     * Создание настройки.
     *
     * @param property настройка
     * @param module модуль
     * @param value значение
     * @param <T> тип значения
     * @throws SQLException SQLException
     */
    public <T> void createProperty(final Property<T> property,
                                   final Module module,
                                   final T value) throws SQLException {
        // This check runs before any statement is prepared, so whatever it throws stops the method
        // before any SQL runs.
        module.checkBelongs(property);
        final String query
                = "INSERT IGNORE INTO properties(group_id, name, value) SELECT id, ?, ? FROM property_groups WHERE module_name = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, property.getName());
            // The value goes through the property's own serializer and is stored as raw bytes.
            statement.setBytes(2, property.write(value));
            statement.setString(3, module.getStoredName());
            statement.executeUpdate();
        }
    }

    /**
     * Изменение имени настройки.
     *
     * @param oldName старое имя настройки
     * @param newProperty новая настройка
     * @param module модуль
     * @param <T> тип значения
     * @throws SQLException SQLException
     */
    public <T> void changePropertyName(final String oldName,
                                       final Property<T> newProperty,
                                       final Module module) throws SQLException {
        module.checkBelongs(newProperty);
        // Renames the property in every group of the module at once and refreshes updated.
        // Properties with the same old name in other modules are left alone.
        final String query = "UPDATE properties SET name = ?, updated = CURRENT_TIMESTAMP WHERE name = ? AND group_id "
                + "IN (SELECT id FROM property_groups WHERE module_name = ?)";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, newProperty.getName());
            statement.setString(2, oldName);
            statement.setString(3, module.getStoredName());
            statement.executeUpdate();
        }
    }

    /**
     * Изменение имени модуля.
     *
     * @param oldName старое имя модуля
     * @param module модуль
     * @throws SQLException SQLException
     */
    public void changeModuleName(final String oldName, final Module module) throws SQLException {
        // Renames every group row with the old name, global or per portal. Properties follow
        // automatically because they point at group ids, not names. Unlike the property updates,
        // this does not touch an updated column.
        final String query = "UPDATE property_groups SET module_name = ? WHERE module_name = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, module.getStoredName());
            statement.setString(2, oldName);
            statement.executeUpdate();
        }
    }

    /**
     * Изменение значения настройки.
     *
     * @param property настройка
     * @param module модуль
     * @param newValue новое значение
     * @param <T> тип значения
     * @throws SQLException SQLException
     */
    public <T> void changePropertyValue(final Property<T> property,
                                        final Module module,
                                        final T newValue) throws SQLException {
        module.checkBelongs(property);
        // Overwrites the value in every portal's copy of the property, whatever value it held
        // before.
        final String query
                = "UPDATE properties SET value = ?, updated = CURRENT_TIMESTAMP WHERE name = ? AND group_id "
                + "IN (SELECT id FROM property_groups WHERE module_name = ?)";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setBytes(1, property.write(newValue));
            statement.setString(2, property.getName());
            statement.setString(3, module.getStoredName());
            statement.executeUpdate();
        }
    }

    /**
     * Изменение значения настройки по значению.
     *
     * @param property настройка
     * @param module модуль
     * @param oldValue старое значение
     * @param newValue новое значение
     * @param <T> тип значения
     * @param <V> тип старого значения
     * @throws SQLException SQLException
     */
    public <T, V> void changePropertyValueByOldValue(final Property<T> property,
                                                     final Module module,
                                                     final V oldValue,
                                                     final T newValue) throws SQLException {
        module.checkBelongs(property);
        // Only rows whose stored bytes equal the old value's bytes are changed, so customised
        // values survive. For example, moving from an old default to a new one leaves portals that
        // changed the setting untouched.
        final String query = "UPDATE properties SET value = ?, updated = CURRENT_TIMESTAMP WHERE name = ? AND value = ? "
                + "AND group_id IN (SELECT id FROM property_groups WHERE module_name = ?)";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setBytes(1, property.write(newValue));
            statement.setString(2, property.getName());
            // The old value is not passed through property.write. It is matched as the bytes of
            // its toString() in the platform default charset, so it only matches values stored in
            // that textual form.
            statement.setBytes(3, oldValue.toString().getBytes());
            statement.setString(4, module.getStoredName());
            statement.executeUpdate();
        }
    }

    /**
     * Удаление настройки.
     *
     * @param name имя настройки
     * @param module модуль
     * @throws SQLException SQLException
     */
    public void deleteProperty(final String name, final Module module) throws SQLException {
        // Deletes the named property from every group of the module, which means every portal for
        // a per-portal module.
        final String query
                = "DELETE FROM properties WHERE name = ? AND group_id IN (SELECT id FROM property_groups WHERE module_name = ?)";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, name);
            statement.setString(2, module.getStoredName());
            statement.executeUpdate();
        }
    }

    /**
     * Удаление сообщения.
     *
     * @param portalId идентификатор портала
     * @param name имя сообщения
     * @param language язык
     * @throws SQLException SQLException
     */
    public void deleteMessage(final int portalId, final String name, final PortalLanguage language) throws SQLException {
        // Removes one message for a single portal and language. The language is bound through
        // toString(), while addMessage binds getTag().
        final String query = "DELETE FROM messages WHERE portal_id = ? AND name = ? AND lang = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setInt(1, portalId);
            statement.setString(2, name);
            statement.setString(3, language.toString());
            statement.executeUpdate();
        }
    }

    /**
     * Удаление модуля.
     *
     * @param name имя модуля
     * @throws SQLException SQLException
     */
    public void deleteModule(final String name) throws SQLException {
        // Deletes only the group rows. Whether their properties rows also go depends on the
        // schema, not on this statement.
        final String query = "DELETE FROM property_groups WHERE module_name = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, name);
            statement.executeUpdate();
        }
    }

    /**
     * Изменение модуля для настройки.
     *
     * @param name имя настройки
     * @param module модуль
     * @throws SQLException SQLException
     */
    public void changePropertyModule(final String name, final Module module) throws SQLException {
        // Matches the property name in every module, so each row found is a candidate to move, for
        // example one row per portal.
        final String queryGetOldGroupId = "SELECT * FROM properties WHERE name = ?";
        // For each old group, finds the target module's group in the same portal by comparing the
        // portal_id of the old group.
        final String queryGetNewGroupId = "SELECT id FROM property_groups WHERE module_name = ? AND portal_id = "
                + "(SELECT portal_id FROM property_groups WHERE id = ?)";
        final String queryUpdate = "UPDATE properties SET group_id = ?, updated = CURRENT_TIMESTAMP WHERE name = ? "
                + "AND group_id = ?";

        try (PreparedStatement stGetOldGroupId = connection.prepareStatement(queryGetOldGroupId)) {
            stGetOldGroupId.setString(1, name);
            ResultSet result = stGetOldGroupId.executeQuery();
            // Example: property rows in group 5 (portal 1) and group 9 (portal 2); the target
            // module has groups 7 and 11 for those portals. Each iteration moves one row: 5 to 7,
            // then 9 to 11.
            while (result.next()) {
                String oldGroupId = result.getString("group_id");

                String newGroupId;
                try (PreparedStatement stGetNewGroupId = connection.prepareStatement(queryGetNewGroupId)) {
                    stGetNewGroupId.setString(1, module.getStoredName());
                    stGetNewGroupId.setString(2, oldGroupId);
                    ResultSet rsNewGroupId = stGetNewGroupId.executeQuery();
                    // The boolean from next() is ignored. If the target module has no group in
                    // that portal, getString fails with SQLException and rows moved by earlier
                    // iterations stay moved.
                    rsNewGroupId.next();
                    newGroupId = rsNewGroupId.getString(1);
                }

                // Skips rows already in the target group, so repeating the migration changes
                // nothing.
                if (!oldGroupId.equals(newGroupId)) {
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

    /**
     * Добавление ресурсов страницы и стилей.
     *
     * @param content контент
     * @param linkName название
     * @param portalLanguage язык
     * @param mimeType тип контента
     * @throws SQLException SQLException
     */
    public void addPortalResource(final byte[] content,
                                  final LinkName linkName,
                                  final PortalLanguage portalLanguage,
                                  final MimeType mimeType) throws SQLException {
        // Plain INSERT, not INSERT IGNORE, so any constraint violation for an existing resource is
        // raised as SQLException rather than skipped. Writes one row per portal.
        final String query = "INSERT INTO portal_resources (portal_id, link_name, lang, mime_type, content)"
                + " SELECT id, ?, ?, ?, ? FROM portals";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, linkName.value());
            // Languages are stored by tag here, while changePortalResourceValue matches lang
            // through toString().
            statement.setString(2, portalLanguage.getTag());
            statement.setString(3, mimeType.getValue());
            statement.setBytes(4, content);
            statement.executeUpdate();
        }
    }

    /**
     * Изменение ресурса страницы или стиля.
     *
     * @param portalId идентификатор портала
     * @param content контент
     * @param linkName имя
     * @param portalLanguage язык
     * @throws SQLException SQLException
     */
    public void changePortalResourceValue(final int portalId,
                                          final byte[] content,
                                          final LinkName linkName,
                                          final PortalLanguage portalLanguage)
            throws SQLException {
        // Unlike addPortalResource, this targets a single portal. Zero matching rows is not an
        // error.
        final String queryUpdate
                = "UPDATE portal_resources SET content = ?, updated = CURRENT_TIMESTAMP WHERE portal_id = ? AND link_name = ? AND lang = ?";
        try (PreparedStatement stUpdate = connection.prepareStatement(queryUpdate)) {
            stUpdate.setBytes(1, content);
            stUpdate.setInt(2, portalId);
            stUpdate.setString(3, linkName.value());
            stUpdate.setString(4, portalLanguage.toString());
            stUpdate.executeUpdate();
        }
    }

    /**
     * Добавление html ресурсов страниц.
     *
     * @param languages языки
     * @throws SQLException SQLException
     * @throws IOException IOException
     */
    public void addHtmlResources(final List<PortalLanguage> languages) throws SQLException, IOException {
        // Loops over pages first and languages second, so each default page is stored for every
        // requested language in every portal.
        for (final LinkName linkName : ContentLoader.DEFAULT_PAGES) {
            addHtmlResource(linkName, languages);
        }
    }

    /**
     * Добавление html ресурса.
     *
     * @param linkName имя
     * @param languages языки
     * @throws SQLException SQLException
     * @throws IOException IOException
     */
    public void addHtmlResource(final LinkName linkName,
                                final Collection<PortalLanguage> languages) throws SQLException, IOException {
        for (final PortalLanguage language : languages) {
            // Content is loaded per language, so each language row gets its own HTML.
            final byte[] content = contentLoader.getHtml(language, linkName);
            addPortalResource(content, linkName, language, MimeTypes.HTML);
        }
    }

    /**
     * Добавление сообщений.
     *
     * @param languages языки
     * @throws SQLException SQLException
     * @throws IOException IOException
     */
    public void addMessages(final List<PortalLanguage> languages) throws SQLException, IOException {
        for (final PortalLanguage language : languages) {
            final Properties properties = contentLoader.getMessages(language);
            // Entries come from a Properties table, so insertion order is not defined. Each key
            // must name a MessageName.
            final Set<Map.Entry<Object, Object>> entries = properties.entrySet();
            for (final Map.Entry<Object, Object> entry : entries) {
                final String key = (String) entry.getKey();
                final String value = (String) entry.getValue();
                final MessageName messageName = MessageName.byValue(key);
                if (messageName == null) {
                    // Aborts on the first unknown key. Messages already inserted by earlier
                    // iterations are not undone here.
                    throw new IllegalStateException("Unknown message name: " + key);
                }
                addMessage(messageName, language, value);
            }
        }
    }

    /**
     * Добавление сообщения.
     *
     * @param messageName имя
     * @param language язык
     * @param text текст
     * @throws SQLException SQLException
     */
    public void addMessage(final MessageName messageName,
                           final PortalLanguage language,
                           final String text) throws SQLException {
        // One message row per portal. The name column takes the MessageName's value, the same
        // string used as the key in the properties file.
        final String query = "INSERT INTO messages (portal_id, lang, name, text) SELECT id, ?, ?, ? FROM portals";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setString(1, language.getTag());
            statement.setString(2, messageName.value());
            statement.setString(3, text);
            statement.executeUpdate();
        }
    }

    /**
     * Добавление ссылок на ресурсы.
     *
     * @param links ссылка
     * @param languages языки
     * @throws SQLException SQLException
     */
    public void addResourceLink(final Map<String, String> links, final Collection<PortalLanguage> languages)
            throws SQLException {
        // The cross join with portals gives one link per portal for each resource whose file_name
        // matches. A file name with no resource silently adds nothing.
        final String query = "INSERT INTO resource_links (resource_id, portal_id, name, lang)"
                + " SELECT r.id, p.id, ?, ? FROM resources r, portals p WHERE r.file_name = ?";
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            for (final PortalLanguage language : languages) {
                // Map key is the resource file name and map value is the link name. The batch
                // holds languages × entries statements, for example 2 languages and 3 links make
                // 6.
                for (final Map.Entry<String, String> imageEntry : links.entrySet()) {
                    statement.setString(1, imageEntry.getValue());
                    statement.setString(2, language.getTag());
                    statement.setString(3, imageEntry.getKey());
                    statement.addBatch();
                }
            }
            // One round trip for the whole batch. An empty map or language list runs an empty
            // batch.
            statement.executeBatch();
        }
    }

    /**
     * Добавление картинки.
     *
     * @param scope область видимости
     * @param path путь
     * @param description описание
     * @throws SQLException SQLException
     * @throws IOException IOException
     */
    public void addImage(final AccessScope scope,
                         final String path,
                         final String description) throws SQLException, IOException {
        final String query = "INSERT INTO resources (scope, file_name, description, mime_type, size, chunk_size,"
                + " metadata, preview) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
        final String chunkQuery = "INSERT INTO resource_chunks (resource_id, start_offset, data)"
                + " VALUES (?, ?, ?)";
        final ContentSource source = contentLoader.loadImage(path);
        // Only the last path segment is stored, so images from different folders with the same
        // file name get the same file_name.
        final String filename = new File(path).getName();
        final long size = source.getSize();

        try (PreparedStatement resStatement = connection.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                PreparedStatement chunkStatement = connection.prepareStatement(chunkQuery)) {
            resStatement.setString(1, scope.value());
            resStatement.setString(2, filename);
            resStatement.setString(3, description);
            resStatement.setString(4, source.getMimeType().toString());
            resStatement.setLong(5, size);

            // размер блока данных ресурса в байтах
            resStatement.setInt(6, 262144);
            // Metadata is stored as compact JSON, because toString(0) means no indentation.
            resStatement.setString(7, source.getMetaData().toJson().toString(0));
            resStatement.setBytes(8, source.getPreview());
            // The resource row is written before the chunks, because they need its generated id.
            resStatement.executeUpdate();

            // Available because the statement was prepared with RETURN_GENERATED_KEYS. If no key
            // comes back, the resource row already inserted remains, with no chunks.
            final ResultSet set = resStatement.getGeneratedKeys();
            if (!set.next()) {
                throw new RuntimeException("Database did not return a resource id");
            }
            final int resourceId = set.getInt(1);

            final ByteBuffer chunkBuffer = ByteBuffer.allocate(262144);
            // The number of chunks is derived from size. For example, 600000 bytes gives offsets
            // 0, 262144 and 524288.
            for (int offset = 0; offset < size; offset += 262144) {
                chunkBuffer.clear();
                source.getContentChannel().read(chunkBuffer);
                chunkBuffer.flip();
                final byte[] chunk;
                // A full buffer hands its backing array over directly. That is safe because
                // execute() sends it before the next clear() and read reuse the array.
                if (chunkBuffer.limit() == chunkBuffer.capacity()) {
                    chunk = chunkBuffer.array();
                } else {
                    // A partial last chunk is trimmed to the bytes actually read. In the
                    // 600000-byte example, the third chunk is 75712 bytes.
                    chunk = Arrays.copyOf(chunkBuffer.array(), chunkBuffer.limit());
                }
                chunkStatement.setInt(1, resourceId);
                chunkStatement.setInt(2, offset);
                chunkStatement.setBytes(3, chunk);
                chunkStatement.execute();
            }
        }
    }

    /**
     * Сохранение email messages.
     *
     * @throws SQLException SQLException
     */
    public void saveInitialMailTemplates() throws SQLException {
        // Keyed by language tag: one map for mail bodies and one for subjects.
        final Map<String, String> emailBodyTemplates = new HashMap<>();
        final Map<String, String> emailThemeTemplates = new HashMap<>();
        getEmailLocaleTemplates(emailBodyTemplates, emailThemeTemplates);
        final String insertEmailTemplates =
                "INSERT INTO CYBERIX_PORTAL.messages (portal_id, lang, name, text) SELECT id, ?, ?, ? from CYBERIX_PORTAL.portals";

        try (PreparedStatement statement = connection.prepareStatement(insertEmailTemplates)) {
            addTemplatesToBatch(emailBodyTemplates, statement, MessageName.EMAIL_TEMPLATE.value());
            addTemplatesToBatch(emailThemeTemplates, statement, MessageName.EMAIL_THEME_TEMPLATE.value());
            // Bodies and subjects go out in one batch, so the insert covers every PortalLanguage ×
            // 2 templates for each portal.
            statement.executeBatch();
        }
    }

    // Fills both maps as output parameters, with one entry per PortalLanguage.
    // ResourceBundle.getBundle falls back to more general or default-locale bundles when a
    // locale-specific one is missing, and getString throws MissingResourceException when a key is
    // absent everywhere.
    private void getEmailLocaleTemplates(final Map<String, String> emailBodyTemplates,
                                         final Map<String, String> emailThemeTemplates) {
        for (final PortalLanguage locale : PortalLanguage.values()) {
            final String tag = locale.getTag();
            final ResourceBundle localeBundle = ResourceBundle.getBundle(
                    "messageCustom", LocaleUtils.toLocale(tag));
            emailBodyTemplates.put(tag, localeBundle.getString(MessageName.EMAIL_TEMPLATE.value()));
            emailThemeTemplates.put(tag, localeBundle.getString(MessageName.EMAIL_THEME_TEMPLATE.value()));
        }
    }

    // Adds one parameter set per language to the shared batch and leaves execution to the caller.
    // The language tag goes into lang and the fixed message name into name.
    private void addTemplatesToBatch(final Map<String, String> emailTemplates,
                                     final PreparedStatement statement,
                                     final String emailPropertyName) throws SQLException {
        for (final Map.Entry<String, String> entry : emailTemplates.entrySet()) {
            statement.setString(1, entry.getKey());
            statement.setString(2, emailPropertyName);
            statement.setString(3, entry.getValue());
            statement.addBatch();
        }
    }
}
