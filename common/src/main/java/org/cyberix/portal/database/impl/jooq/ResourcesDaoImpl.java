/*
 * Stores and reads gallery resources through jOOQ. create inserts the resources row with its size
 * and chunk size, streams the content into chunk rows with writeChunks, and reads the new row
 * back, all in one transaction, so a failed read of the content leaves no row behind. Every
 * content read goes through fetchChunk, which finds the stored chunk covering a byte offset.
 * getContent fills a caller's buffer one chunk per query, while ChunkInputStream serves a byte
 * range and keeps the last fetched chunk between reads. Listing joins scope, type and search
 * filters with AND and reads the total and one page together.
 */
package org.cyberix.portal.database.impl.jooq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.ResourceQuery;
import org.cyberix.portal.core.resource.ResourceSortField;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.cyberix.portal.database.impl.jooq.generated.tables.ResourceChunks;
import org.cyberix.portal.database.impl.jooq.generated.tables.Resources;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.ResourceChunksRecord;
import org.cyberix.portal.database.impl.jooq.generated.tables.records.ResourcesRecord;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Field;
import org.jooq.OrderField;
import org.jooq.impl.DSL;
import org.json.JSONObject;

/**
 * Data access for gallery resources. The content of a resource is stored in resource_chunks rows
 * of at most chunk_size bytes each, keyed by the offset of their first byte; the resources row
 * holds the description, the metadata as a JSON object and the preview. Contents are read chunk
 * by chunk, so a resource is never held in memory whole.
 */
public class ResourcesDaoImpl implements ResourcesDao {

    private static final Resources RESOURCES = Resources.RESOURCES;
    private static final ResourceChunks CHUNKS = ResourceChunks.RESOURCE_CHUNKS;

    /**
     * The columns of a Resource; the preview is left out, as it is read apart.
     */
    private static final Field<?>[] RESOURCE_FIELDS = {
            RESOURCES.ID, RESOURCES.SCOPE, RESOURCES.FILE_NAME, RESOURCES.DESCRIPTION, RESOURCES.MIME_TYPE,
            RESOURCES.SIZE, RESOURCES.METADATA, RESOURCES.CREATED
    };

    private final DSLContext context;
    /**
     * Bytes per chunk for newly created resources. create copies it into the row's chunk_size
     * column, so changing it leaves existing resources as they were written. It must be positive,
     * because ByteBuffer.allocate rejects a negative size.
     */
    private int writeChunkSize = 262144;
    /**
     * Only reported to callers through getReadChunkSize; the reads in this class follow the stored
     * chunk boundaries instead.
     */
    private int readChunkSize = 65536;

    public ResourcesDaoImpl(DSLContext context) {
        this.context = context;
    }

    /**
     * Takes effect for later create calls only, since create reads the field once when it starts.
     */
    public void setWriteChunkSize(int writeChunkSize) {
        this.writeChunkSize = writeChunkSize;
    }

    public void setReadChunkSize(int readChunkSize) {
        this.readChunkSize = readChunkSize;
    }

    @Override
    public int getReadChunkSize() {
        return readChunkSize;
    }

    @Override
    @NotNull
    public Resource get(int id) {
        // Uses the shared context outside any transaction; an unknown id ends in
        // EntityNotFoundException.
        return get(context, id);
    }

    @Override
    public boolean has(int id) {
        return context.fetchExists(RESOURCES, RESOURCES.ID.eq(id));
    }

    @Override
    @NotNull
    public Map<Integer, Resource> getMap(Collection<Integer> ids) {
        // Ids with no row are simply absent from the map. Resource ids are the table key, so toMap
        // never meets a duplicate key.
        return context
                .select(RESOURCE_FIELDS)
                .from(RESOURCES)
                .where(RESOURCES.ID.in(ids))
                .fetch(record -> resourceFromRecord(record.into(RESOURCES)))
                .stream()
                .collect(Collectors.toMap(Resource::getId, resource -> resource));
    }

    @Override
    @NotNull
    public FetchResult<Resource> getList(FetchPage page, ResourceQuery query, @Nullable Sort<ResourceSortField> sort) {
        // The scope condition is always present, so even a query with no other filter is limited
        // to the requested scopes and those below them.
        List<Condition> conditions = new ArrayList<>();
        conditions.add(DaoUtils.getScopeListSameOrBelowCondition(query.getScopes(), RESOURCES.SCOPE));
        if (query.getTypes() != null) {
            conditions.add(DSL.or(Arrays.stream(query.getTypes())
                    .map(ResourcesDaoImpl::typeCondition)
                    .collect(Collectors.toList())));
        }
        // A case-insensitive substring match on either the file name or the description; a null or
        // empty search string adds no filter.
        if (StringUtils.isNotEmpty(query.getSearchString())) {
            conditions.add(RESOURCES.FILE_NAME.containsIgnoreCase(query.getSearchString())
                    .or(RESOURCES.DESCRIPTION.containsIgnoreCase(query.getSearchString())));
        }
        // All collected filters must hold at once.
        Condition condition = DSL.and(conditions);

        // The count and the page are read in one transaction, so the total belongs to the page.
        return context.transactionResult(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // The count uses the same condition but no paging, so it is the total over all pages.
            int count = txContext.fetchCount(RESOURCES, condition);
            // The id is added after the chosen sort field, so rows with equal sort values keep a
            // fixed order and a row neither repeats nor goes missing between pages.
            List<Resource> resources = txContext
                    .select(RESOURCE_FIELDS)
                    .from(RESOURCES)
                    .where(condition)
                    .orderBy(sortOrder(sort), RESOURCES.ID)
                    .limit(page.getOffset(), page.getSize())
                    .fetch(record -> resourceFromRecord(record.into(RESOURCES)));
            // Holds the page rows and the total count read in the same transaction.
            return new FetchResult<>(resources, count);
        });
    }

    @Override
    @NotNull
    public Resource create(String fileName, String description, AccessScope scope, ContentSource content) {
        // The metadata is read before the transaction. When it is null, the row gets an empty JSON
        // object, so resourceFromRecord can still parse the column.
        MetaData metaData = content.getMetaData();
        // Captured once, so the chunk_size stored in the row and the size of the chunks written
        // below always agree.
        int chunkSize = writeChunkSize;
        return context.transactionResult(configuration -> {
            DSLContext txContext = DSL.using(configuration);
            // The insert returns the generated id, which the chunk rows need as their resource id.
            int id = txContext
                    .insertInto(RESOURCES)
                    .set(new ResourcesRecord()
                            .setScope(scope.value())
                            .setFileName(fileName)
                            .setDescription(description)
                            .setMimeType(content.getMimeType().getValue())
                            .setSize(content.getSize())
                            .setChunkSize(chunkSize)
                            .setMetadata(metaData == null ? "{}" : metaData.toJson().toString())
                            .setPreview(content.getPreview()))
                    .returning(RESOURCES.ID)
                    .fetchOne()
                    .getId();
            // Runs after the insert, because each chunk refers to the new row. An
            // UncheckedIOException thrown here leaves the lambda and rolls the whole transaction
            // back, row included.
            writeChunks(txContext, id, content.getContentChannel(), chunkSize);
            // Reads the row back through the transaction's context, so the created value, which
            // the insert does not set, comes from the database.
            return get(txContext, id);
        });
    }

    @Override
    public void edit(Resource resource) {
        // Only the scope, file name and description change; size, type, metadata and content stay
        // as created.
        int updated = context
                .update(RESOURCES)
                .set(RESOURCES.SCOPE, resource.getScope().value())
                .set(RESOURCES.FILE_NAME, resource.getFileName())
                .set(RESOURCES.DESCRIPTION, resource.getDescription())
                .where(RESOURCES.ID.eq(resource.getId()))
                .execute();
        // An update count of zero means no row had this id; it is handed to DaoUtils.assertNotZero
        // together with the id.
        DaoUtils.assertNotZero(updated, resource.getId());
    }

    @Override
    public void delete(int id) {
        // Chunks and links go with the resource by their foreign keys.
        context.deleteFrom(RESOURCES).where(RESOURCES.ID.eq(id)).execute();
    }

    @Override
    public void delete(List<Integer> ids) {
        // Ids with no row are ignored; the other rows are deleted in one statement.
        context.deleteFrom(RESOURCES).where(RESOURCES.ID.in(ids)).execute();
    }

    @Override
    @NotNull
    public InputStream getContent(Resource resource) {
        // The stream covers bytes 0 up to the recorded size, excluded.
        return new ChunkInputStream(resource.getId(), 0, resource.getSize());
    }

    @Override
    @NotNull
    public InputStream getContentRange(Resource resource, long start, long end) {
        // The end is inclusive, so one is added to make it exclusive, and the result is clamped to
        // the size. With a size of 1000, start 900 and end 2000, the stream yields bytes 900 to
        // 999, 100 bytes in all.
        return new ChunkInputStream(resource.getId(), start, Math.min(end + 1, resource.getSize()));
    }

    @Override
    public int getContent(int resourceId, long offset, ByteBuffer buffer) {
        // Issues one chunk query per loop pass and returns the number of bytes put. This is less
        // than the buffer's remaining space when the content ends first, and 0 when the offset is
        // already past the end.
        int read = 0;
        long position = offset;
        while (buffer.hasRemaining()) {
            ResourceChunksRecord chunk = fetchChunk(resourceId, position);
            if (chunk == null) {
                break;
            }
            // The offset inside the chunk. With 262144-byte chunks and offset 300000, the chunk
            // starting at 262144 is found and from is 37856.
            int from = (int) (position - chunk.getStartOffset());
            int length = Math.min(buffer.remaining(), chunk.getData().length - from);
            // A position past the content still matches the last chunk, which yields a length of
            // zero or less here, and the loop stops.
            if (length <= 0) {
                break;
            }
            // Advances the buffer's position by length, so the next pass fills on from there.
            buffer.put(chunk.getData(), from, length);
            read += length;
            position += length;
        }
        return read;
    }

    @Override
    @Nullable
    public byte[] getPreview(int resourceId) {
        // Returns null both when no row has the id and when the row has no preview.
        return context
                .select(RESOURCES.PREVIEW)
                .from(RESOURCES)
                .where(RESOURCES.ID.eq(resourceId))
                .fetchOne(RESOURCES.PREVIEW);
    }

    @Override
    public void setPreview(int resourceId, @Nullable byte[] preview) {
        // An unknown id updates nothing and reports nothing; null clears the preview.
        context
                .update(RESOURCES)
                .set(RESOURCES.PREVIEW, preview)
                .where(RESOURCES.ID.eq(resourceId))
                .execute();
    }

    /**
     * Static and given a context, so create can read through its transaction and the public get
     * through the shared context.
     */
    private static Resource get(DSLContext context, int id) {
        return context
                .select(RESOURCE_FIELDS)
                .from(RESOURCES)
                .where(RESOURCES.ID.eq(id))
                .fetchOptional(record -> resourceFromRecord(record.into(RESOURCES)))
                .orElseThrow(() -> new EntityNotFoundException("Resource not found by id: " + id));
    }

    /**
     * Stores the content read from the channel in chunks of chunkSize bytes; the last one holds
     * the rest.
     */
    private static void writeChunks(DSLContext context, int resourceId, ReadableByteChannel channel, int chunkSize) {
        // A single buffer is reused for every chunk, cleared at the start of each round.
        ByteBuffer buffer = ByteBuffer.allocate(chunkSize);
        // The start offset of the next chunk, advanced by each stored chunk's length.
        int offset = 0;
        boolean ended = false;
        try {
            while (!ended) {
                buffer.clear();
                // A channel may return fewer bytes than asked, so a chunk is read until it is full
                // or the content ends.
                while (buffer.hasRemaining() && !ended) {
                    // read returns -1 at the end of the content. A return of 0 just loops again,
                    // so a chunk is only stored short when the content has ended.
                    ended = channel.read(buffer) < 0;
                }
                // Empty content stores no chunk rows. For 600000 bytes in 262144-byte chunks, rows
                // start at 0, 262144 and 524288, and the last holds 75712 bytes.
                if (buffer.position() > 0) {
                    // Copies only the filled part, so each insert gets its own array, independent
                    // of the reused buffer.
                    byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
                    context
                            .insertInto(CHUNKS, CHUNKS.RESOURCE_ID, CHUNKS.START_OFFSET, CHUNKS.DATA)
                            .values(resourceId, offset, data)
                            .execute();
                    // Keeps chunks contiguous: each starts where the one before ended.
                    offset += data.length;
                }
            }
        } catch (IOException e) {
            // Wrapped as unchecked so it can leave the transaction lambda and trigger the
            // rollback.
            throw new UncheckedIOException("Failed to read content of resource " + resourceId, e);
        }
    }

    /**
     * The chunk holding the byte at the position, or null past the end of the content.
     */
    @Nullable
    private ResourceChunksRecord fetchChunk(int resourceId, long position) {
        // Picks the chunk with the greatest start offset at or before the position. Because chunks
        // are contiguous, that chunk holds the position whenever it lies inside the content. Past
        // the end it still returns the last chunk, so callers check the chunk's length. It returns
        // null when the resource has no chunk starting at or before the position.
        return context
                .selectFrom(CHUNKS)
                .where(CHUNKS.RESOURCE_ID.eq(resourceId))
                .and(CHUNKS.START_OFFSET.le((int) position))
                .orderBy(CHUNKS.START_OFFSET.desc())
                .limit(1)
                .fetchOne();
    }

    private static Condition typeCondition(MimeType type) {
        // A type of "*" matches every row, whatever the subtype.
        if ("*".equals(type.getType())) {
            return DSL.trueCondition();
        }
        if ("*".equals(type.getSubtype())) {
            return RESOURCES.MIME_TYPE.startsWith(type.getType() + "/");
        }
        // Otherwise the full type value must match exactly.
        return RESOURCES.MIME_TYPE.eq(type.getValue());
    }

    private static OrderField<?> sortOrder(@Nullable Sort<ResourceSortField> sort) {
        // Without a sort, rows come in id order.
        if (sort == null) {
            return RESOURCES.ID.asc();
        }
        Field<?> field;
        switch (sort.getField()) {
            case TYPE:
                field = RESOURCES.MIME_TYPE;
                break;
            case SIZE:
                field = RESOURCES.SIZE;
                break;
            case CREATED:
                field = RESOURCES.CREATED;
                break;
            // The file name is the sort field for that case and for any other field value.
            default:
                field = RESOURCES.FILE_NAME;
        }
        // Only the chosen field follows the direction; the id added by getList always stays
        // ascending.
        return sort.isAscending() ? field.asc() : field.desc();
    }

    private static Resource resourceFromRecord(ResourcesRecord record) {
        // Maps every column read in RESOURCE_FIELDS; the metadata column is parsed as a JSON
        // object, so it must hold valid JSON, which create ensures by writing "{}" for null.
        return new Resource(
                record.getId(),
                new AccessScope(record.getScope()),
                record.getFileName(),
                record.getDescription(),
                MimeType.parse(record.getMimeType()),
                record.getSize(),
                MetaData.fromJson(new JSONObject(record.getMetadata())),
                record.getCreated().toInstant()
        );
    }

    /**
     * Reads the content from a start offset up to an end offset (excluded), fetching one stored
     * chunk at a time.
     */
    private class ChunkInputStream extends InputStream {

        /**
         * State is held per stream and is not shared between threads; each getContent call builds
         * a new one.
         */
        private final int resourceId;
        private final long end;
        private long position;
        /**
         * The last fetched chunk. It starts empty, so the first read always queries the database.
         */
        private byte[] chunk = new byte[0];
        /**
         * The offset of the cached chunk's first byte. Together with the chunk's length it tells
         * whether the current position can be served without a query.
         */
        private long chunkStart;

        ChunkInputStream(int resourceId, long start, long end) {
            this.resourceId = resourceId;
            this.position = start;
            this.end = end;
        }

        @Override
        public int read() {
            byte[] one = new byte[1];
            // The byte is masked to 0 to 255, so a stored byte of -1 is not taken for the end of
            // the stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(@NotNull byte[] b, int off, int len) {
            // A zero-length request returns 0 without touching the database, as InputStream
            // requires.
            if (len == 0) {
                return 0;
            }
            // The range end is exclusive, so reaching it is the end of this stream even when more
            // content follows.
            if (position >= end) {
                return -1;
            }
            // Only a position outside the cached chunk costs a query; sequential reads inside one
            // chunk reuse it.
            if (position < chunkStart || position >= chunkStart + chunk.length) {
                ResourceChunksRecord record = fetchChunk(resourceId, position);
                // No chunk, or a chunk that ends before the position, ends the stream early,
                // before the requested end.
                if (record == null || position >= record.getStartOffset() + record.getData().length) {
                    return -1;
                }
                chunk = record.getData();
                chunkStart = record.getStartOffset();
            }
            // Safe as an int, since the position lies inside the cached chunk's array.
            int from = (int) (position - chunkStart);
            // A read never crosses a chunk boundary or the range end. With a chunk of 262144 bytes
            // at 0, position 262000, len 8192 and end 300000, it returns 144 bytes, and the next
            // call fetches the following chunk.
            int count = (int) Math.min(Math.min(len, chunk.length - from), end - position);
            System.arraycopy(chunk, from, b, off, count);
            position += count;
            return count;
        }
    }
}
