/*
 * Wraps a ResourcesDao with a cache of resources by id and a cache of whole contents. get and
 * getMap load misses from the backend. getContent and getContentRange serve contents from memory
 * when getCachedContent finds the resource small enough, loading the full bytes once; otherwise
 * they stream from the backend. Listing, creating, previews and chunked reads go to the backend
 * unchanged, and edits and deletes reach the backend before the matching cache entries are
 * dropped.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.ResourceQuery;
import org.cyberix.portal.core.resource.ResourceSortField;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches resources by id, and the contents of resources small enough to fit in the content cache
 * (maxResourceBytes for all contents together); larger contents are streamed from the backend.
 */
public class CachedResourcesDao implements ResourcesDao, CachedDao {

    private static final String PREFIX = "resources.";

    private final ResourcesDao backend;
    /**
     * Largest size, as reported by Resource.getSize(), of a resource whose content may be held in
     * memory.
     */
    private final int maxResourceBytes;

    private final Cache<Integer, Resource> byId;
    private final Cache<Integer, byte[]> contents;

    CachedResourcesDao(ResourcesDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.maxResourceBytes = registry.getMaxResourceBytes();
        this.byId = registry.newCache(PREFIX + "byId");
        this.contents = registry.newBytesCache(PREFIX + "contents");
    }

    @Override
    @NotNull
    public Resource get(int id) {
        return byId.get(id, backend::get);
    }

    @Override
    public boolean has(int id) {
        return backend.has(id);
    }

    @Override
    @NotNull
    public Map<Integer, Resource> getMap(Collection<Integer> ids) {
        // Ids of no resource are absent from the backend's map and so are not cached.
        return byId.getAll(ids, keys -> {
            // Caffeine passes only the ids not already cached; they are copied into a list for the
            // backend call, and the entries it returns are cached and merged with the hits.
            List<Integer> missing = new ArrayList<>();
            keys.forEach(missing::add);
            return backend.getMap(missing);
        });
    }

    @Override
    @NotNull
    public FetchResult<Resource> getList(FetchPage page, ResourceQuery query, @Nullable Sort<ResourceSortField> sort) {
        return backend.getList(page, query, sort);
    }

    @Override
    @NotNull
    public Resource create(String fileName, String description, AccessScope scope, ContentSource content) {
        return backend.create(fileName, description, scope, content);
    }

    @Override
    public void edit(Resource resource) {
        backend.edit(resource);
        byId.invalidate(resource.getId());
    }

    @Override
    public void delete(int id) {
        backend.delete(id);
        // Both the metadata and the content of the deleted id are dropped, so neither is served
        // from memory afterwards.
        byId.invalidate(id);
        contents.invalidate(id);
    }

    @Override
    public void delete(List<Integer> ids) {
        backend.delete(ids);
        byId.invalidateAll(ids);
        contents.invalidateAll(ids);
    }

    @Override
    @NotNull
    public InputStream getContent(Resource resource) {
        byte[] content = getCachedContent(resource);
        return content != null ? new ByteArrayInputStream(content) : backend.getContent(resource);
    }

    @Override
    @NotNull
    public InputStream getContentRange(Resource resource, long start, long end) {
        byte[] content = getCachedContent(resource);
        if (content == null) {
            return backend.getContentRange(resource, start, end);
        }
        // end is inclusive and both bounds are clamped to the content length: for 100 bytes, start
        // 10 and end 19 give bytes 10 to 19 (length min(20, 100) - 10 = 10), while start 150 and
        // end 200 give from = 100 and length 0, an empty stream.
        int from = (int) Math.min(start, content.length);
        return new ByteArrayInputStream(content, from, (int) Math.min(end + 1, content.length) - from);
    }

    @Override
    public int getContent(int resourceId, long offset, ByteBuffer buffer) {
        return backend.getContent(resourceId, offset, buffer);
    }

    @Override
    @Nullable
    public byte[] getPreview(int resourceId) {
        return backend.getPreview(resourceId);
    }

    @Override
    public void setPreview(int resourceId, @Nullable byte[] preview) {
        backend.setPreview(resourceId, preview);
    }

    @Override
    public int getReadChunkSize() {
        return backend.getReadChunkSize();
    }

    @Override
    public void invalidateCache() {
        byId.invalidateAll();
        contents.invalidateAll();
    }

    /**
     * The whole content when the resource fits in the content cache, else null.
     */
    @Nullable
    private byte[] getCachedContent(Resource resource) {
        // Larger resources are never loaded into memory, so reads of them keep streaming from the
        // backend.
        if (resource.getSize() > maxResourceBytes) {
            return null;
        }
        // On a miss the whole stream is read into an array and closed. An IOException is rethrown
        // unchecked because the loader cannot throw checked exceptions; Caffeine then stores
        // nothing, so the next call tries again.
        return contents.get(resource.getId(), id -> {
            try (InputStream content = backend.getContent(resource)) {
                return IOUtils.toByteArray(content);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
