/*
 * Upgrades schema version 3600 to 3700 by generating previews and metadata for stored resources
 * and then inserting three property values. updateResources walks a ResourceIterator. That
 * iterator snapshots the ids of resources with nonzero size up front and loads each resource's
 * content on demand by joining its chunks in offset order. A failure for one resource is logged
 * and skipped, so the loop continues with the rest. Progress is printed to the console on one line
 * that is rewritten with a carriage return. setProperty inserts each value under the property
 * group of the given module.
 */
package org.cyberix.portal.management.database.migration.legacy;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.management.content.MediaProcessor;

/**
 * Обновление до версии БД 37
 */
public class SchemaV36Migration implements MigrationLegacy {

    private static final Logger logger = LogManager.getFormatterLogger(SchemaV36Migration.class);

    private final Connection connection;

    /**
     * Конструктор класса
     *
     * @param connection соединение
     */
    public SchemaV36Migration(Connection connection) {
        this.connection = connection;
    }

    @Override
    public int upgrade(int version) throws SQLException {

        if (version == 3600) {
            // Resources are processed before properties; both run in the same call before the
            // version advances.
            updateResources();
            updateProperties();
            version++;
        }
        if (version == 3601) {
            version = 3700;
        }

        return version;
    }

    private void updateResources() throws SQLException {

        System.out.println("Generating image previews...");
        ResourceIterator resources = new ResourceIterator(connection);
        // The total comes from the id snapshot taken before iteration and serves as the
        // denominator in the progress text.
        int total = resources.getTotal();
        try {
            int processed = 0;
            while (resources.hasNext()) {

                ResourceContainer resource;
                try {
                    // next() reports SQL errors and missing chunk rows as runtime exceptions;
                    // these are logged and the resource is skipped without counting it as
                    // processed.
                    resource = resources.next();
                } catch (RuntimeException exception) {
                    logger.error(String.format("Failed to load resource (%s)", exception));
                    continue;
                }
                String paddedFilename = StringUtils.rightPad(resource.name, 30);

                try {

                    processed++;
                    // processed changes on every pass, so the lambda captures this per-iteration
                    // copy instead.
                    int numberProcessed = processed;

                    // "\r" moves back to the line start so each update overwrites the previous
                    // one; the name is shortened with ".." to at most 30 characters and padded to
                    // 30.
                    Consumer<Integer> progressListener = progress -> System.out.format("\r%-75s (%3d %%)",
                            String.format("%d/%d previews generated, processing image %s", numberProcessed, total,
                                    StringUtils.rightPad(StringUtils.abbreviate(resource.name, "..", 30), 30, " ")),
                            progress);

                    if (MediaProcessor.isPreviewAllowed(resource.type)) {
                        byte[] preview = MediaProcessor.createPreview(resource.type,
                                new ContentSource(resource.content, resource.type, null, null), progressListener);
                        // A null preview for a type that allows previews is logged as a malformed
                        // image, and processing continues with metadata.
                        if (preview != null) {
                            String updatePreviewQuery = "UPDATE resources SET preview = ? WHERE id = ?";
                            try (PreparedStatement prepStat = connection.prepareStatement(updatePreviewQuery)) {
                                prepStat.setBytes(1, preview);
                                prepStat.setInt(2, resource.id);
                                prepStat.executeUpdate();
                            }
                        } else {
                            logger.error(String.format("Failed to process malformed image: %s", paddedFilename));
                        }
                    }

                    MetaData metaData = null;
                    if (MimeTypes.IMAGE_WILDCARD.includes(resource.type)) {
                        metaData = MediaProcessor.getImageMetadata(new ByteArrayInputStream(resource.content));
                    }
                    if (MimeTypes.TEXT_WILDCARD.includes(resource.type)) {
                        // Text metadata records the character count of the content decoded as
                        // UTF-8, not its byte size.
                        metaData = MetaData.forText(new String(resource.content, StandardCharsets.UTF_8).length());
                    }

                    if (metaData != null) {

                        String updateMetaDataQuery = "UPDATE resources SET metadata = ? WHERE id = ?";
                        try (PreparedStatement prepStat = connection.prepareStatement(updateMetaDataQuery)) {
                            prepStat.setString(1, metaData.toJson().toString());
                            prepStat.setInt(2, resource.id);
                            prepStat.executeUpdate();
                        }
                    }

                } catch (Exception exception) {
                    logger.error(String.format("Failed to process image %s (%s)",
                            StringUtils.rightPad(paddedFilename, 30), exception));
                }
            }
        } finally {
            // Writes "\r" followed by 89 spaces to blank the progress line, then ends the line,
            // even when an exception escapes the loop.
            System.out.println(StringUtils.rightPad("\r", 90));
        }
    }

    private void updateProperties() throws SQLException {
        setProperty(Module.CONSTRUCTOR, EpcProperties.RESOURCE_MAX_SIZE, 10);
        setProperty(Module.CONSTRUCTOR, EpcProperties.IMAGE_MAX_RESOLUTION, MediaProcessor.MAX_RESOLUTION);
        setProperty(Module.VP_CONFIG, ConfigProperties.COOKIE_ENABLED, Boolean.TRUE);
    }

    /**
     * INSERT ... SELECT adds one row for each property_groups row whose module_name matches, or no
     * row at all when none matches. The value is the property's own serialized bytes, stamped with
     * NOW().
     */
    private <V> void setProperty(Module module, Property<V> property, V value) throws SQLException {
        String query = "INSERT INTO properties (group_id, name, value, updated) "
                + "SELECT id, ?, ?, NOW() FROM property_groups WHERE module_name = ?";
        try (PreparedStatement stmt = connection.prepareStatement(query)) {
            stmt.setString(1, property.getName());
            stmt.setBytes(2, property.write(value));
            stmt.setString(3, module.getStoredName());
            stmt.execute();
        }
    }

    /**
     * Holds one fully loaded resource: its id, file name, parsed MIME type and the whole
     * reassembled content.
     */
    private static class ResourceContainer {
        private final Integer id;
        private final String name;
        private final MimeType type;
        private final byte[] content;

        ResourceContainer(Integer id, String name, MimeType type, byte[] content) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.content = content;
        }
    }

    /**
     * Ids are loaded eagerly in the constructor, while content is fetched lazily, one resource per
     * next() call, so only one resource's bytes are held at a time.
     */
    private static final class ResourceIterator implements Iterator<ResourceContainer> {

        private final Connection connection;
        private final Deque<Integer> resources;

        private ResourceIterator(Connection connection) throws SQLException {
            this.connection = connection;
            resources = new ArrayDeque<>();
            try (Statement stmt = connection.createStatement()) {
                ResultSet resultSet = stmt.executeQuery("SELECT id FROM resources WHERE size > 0");
                while (resultSet.next()) {
                    resources.add(resultSet.getInt(1));
                }
            }
        }

        @Override
        public ResourceContainer next() {

            if (resources.isEmpty()) {
                throw new NoSuchElementException();
            }

            // The id is removed before the query runs, so an id that fails to load is not retried
            // and hasNext() still moves forward.
            int id = resources.poll();
            String query =
                    "SELECT file_name, mime_type, size, data FROM resources r "
                            + "JOIN resource_chunks rc ON r.id = rc.resource_id "
                            + "WHERE r.id = ? AND r.size > 0 ORDER BY start_offset";

            try (PreparedStatement stmt = connection.prepareStatement(query)) {

                stmt.setInt(1, id);
                ResultSet resultSet = stmt.executeQuery();
                // A resource with no chunk rows produces NoSuchElementException, which
                // updateResources logs and skips.
                if (!resultSet.next()) {
                    throw new NoSuchElementException();
                }

                String name = resultSet.getString(1);
                MimeType type = MimeType.parse(resultSet.getString(2));
                int size = resultSet.getInt(3);
                byte[] content;
                // The buffer is sized from the size column and filled with chunks in start_offset
                // order. For example, size 10 with chunks of 4 and 6 bytes fills the array
                // exactly; chunks totalling more than size make put throw BufferOverflowException.
                ByteBuffer buffer = ByteBuffer.allocate(size);

                do {
                    buffer.put(resultSet.getBytes(4));
                } while (resultSet.next());

                content = buffer.array();
                return new ResourceContainer(id, name, type, content);

            } catch (SQLException sqlError) {
                // Iterator.next cannot throw checked exceptions, so the SQLException is wrapped to
                // reach the caller's catch.
                throw new RuntimeException(sqlError);
            }

        }

        @Override
        public boolean hasNext() {
            return !resources.isEmpty();
        }

        int getTotal() {
            return resources.size();
        }
    }
}
