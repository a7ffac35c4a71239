package org.cyberix.portal.database.dao;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.ResourceQuery;
import org.cyberix.portal.core.resource.ResourceSortField;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Общие ресурсы галереи. The content of a resource is stored in chunks apart from its description
 * and read as a stream.
 */
public interface ResourcesDao {

    /**
     * Throws EntityNotFoundException when there is no resource with this id.
     */
    @NotNull
    Resource get(int id);

    boolean has(int id);

    /**
     * The resources with the given ids, keyed by id; ids of no resource are left out.
     */
    @NotNull
    Map<Integer, Resource> getMap(Collection<Integer> ids);

    /**
     * The resources the links point to, keyed by id.
     */
    @NotNull
    default Map<Integer, Resource> getMapByLinks(List<ResourceLink> links) {
        return getMap(links.stream().map(ResourceLink::getResourceId).collect(Collectors.toSet()));
    }

    @NotNull
    FetchResult<Resource> getList(FetchPage page, ResourceQuery query, @Nullable Sort<ResourceSortField> sort);

    /**
     * Stores a resource with the content, metadata and preview of the source.
     */
    @NotNull
    Resource create(String fileName, String description, AccessScope scope, ContentSource content);

    /**
     * Changes the scope, file name and description of the resource with the id of the given one.
     */
    void edit(Resource resource);

    void delete(int id);

    void delete(List<Integer> ids);

    /**
     * The whole content of the resource.
     */
    @NotNull
    InputStream getContent(Resource resource);

    /**
     * The content from byte start to byte end, both included.
     */
    @NotNull
    InputStream getContentRange(Resource resource, long start, long end);

    /**
     * Reads the content from the offset into the buffer until it is full or the content ends;
     * returns the number of bytes read.
     */
    int getContent(int resourceId, long offset, ByteBuffer buffer);

    @Nullable
    byte[] getPreview(int resourceId);

    void setPreview(int resourceId, @Nullable byte[] preview);

    /**
     * Size of the pieces the content is best read in.
     */
    int getReadChunkSize();
}
