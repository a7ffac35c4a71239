/*
 * Runs the resource, link and portal-text DAOs against every database that TestDatabase.databases
 * supplies, with all tables emptied before each invocation. The first test stores a ten-byte
 * content and reads it back in three ways: whole, as a range, and into a buffer from an offset, so
 * that the reads cross the 4-byte chunk edges. The second checks how listing filters by scope,
 * type and search text and how it orders results. The third shows that links accumulate per key
 * and schedule while a single portal text replaces all earlier ones, and that deletes cascade.
 */
package org.cyberix.portal.database;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.queries.FetchPage;
import org.cyberix.portal.core.queries.FetchResult;
import org.cyberix.portal.core.queries.Sort;
import org.cyberix.portal.core.resource.ContentSource;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MetaData;
import org.cyberix.portal.core.resource.MimeType;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.ResourceQuery;
import org.cyberix.portal.core.resource.ResourceSortField;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.exceptions.EntityNotFoundException;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Gallery resources with their chunked contents, the links of portal places to them and the text
 * resources of portals, through the jOOQ and the cached database (chunks of 4 bytes).
 */
class ResourcesDaoTest {

    /**
     * Ten ASCII digits, so with 4-byte chunks the content spans three chunks of 4, 4 and 2 bytes.
     * Each byte prints as its own position, so any range reads back as the digits of the positions
     * it covers.
     */
    private static final byte[] CONTENT = "0123456789".getBytes(StandardCharsets.US_ASCII);

    /**
     * JUnit runs this before every parameterized invocation, so the jOOQ run and the cached run
     * each start on empty tables.
     */
    @BeforeEach
    void clean() throws SQLException {
        TestDatabase.clean();
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void contentIsReadWholeInRangesAndFromOffsets(PortalDatabase database) throws IOException {
        ResourcesDao resources = database.getResources();
        byte[] preview = {7, 7};
        // MetaData.forImage(2, 3) supplies the height 3 checked below, and the two-byte preview is
        // stored apart from the content.
        Resource logo = resources.create("logo.png", "Company logo", AccessScope.fromDomainString("example.com"),
                new ContentSource(CONTENT, MimeTypes.IMAGE_PNG, MetaData.forImage(2, 3), preview));

        Resource stored = resources.get(logo.getId());
        assertEquals(10, stored.getSize());
        assertEquals(3, stored.getMetaData().getHeight());
        assertArrayEquals(CONTENT, read(resources.getContent(stored)));
        // Arguments 3 and 8 return six bytes, digits 3 through 8, so both ends of the range are
        // inclusive. The read starts inside the first chunk and ends on the last byte of the
        // second.
        assertArrayEquals("345678".getBytes(StandardCharsets.US_ASCII), read(resources.getContentRange(stored, 3, 8)));
        ByteBuffer buffer = ByteBuffer.allocate(6);
        // Fills the whole 6-byte buffer from offset 2 and returns the count, so bytes 2 to 7 come
        // from the first two chunks.
        assertEquals(6, resources.getContent(logo.getId(), 2, buffer));
        assertArrayEquals("234567".getBytes(StandardCharsets.US_ASCII), buffer.array());
        assertArrayEquals(preview, resources.getPreview(logo.getId()));

        // edit takes a complete Resource: scope, name and description change, while type, size,
        // metadata and creation time are carried over from the stored copy.
        resources.edit(new Resource(logo.getId(), AccessScope.ROOT, "logo2.png", "", stored.getType(), stored.getSize(),
                stored.getMetaData(), stored.getCreatedAt()));
        assertEquals("logo2.png", resources.get(logo.getId()).getFileName());
        resources.delete(logo.getId());
        // On the cached database this also requires that the deleted entry is no longer served
        // from the cache.
        assertThrows(EntityNotFoundException.class, () -> resources.get(logo.getId()));
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void listsAreFilteredByScopeTypeAndText(PortalDatabase database) {
        ResourcesDao resources = database.getResources();
        // Sizes 3 and 5 make the size ordering observable; the clip differs by type and the last
        // resource differs by domain.
        Resource logo = create(resources, "logo.png", "Company logo", "example.com", MimeTypes.IMAGE_PNG, 3);
        Resource banner = create(resources, "banner.gif", "", "wifi.example.com", MimeTypes.IMAGE_GIF, 5);
        create(resources, "clip.mp4", "", "example.com", MimeTypes.VIDEO_MP4, 1);
        create(resources, "other.png", "", "example.org", MimeTypes.IMAGE_PNG, 1);

        ResourceQuery query = new ResourceQuery(Collections.singletonList(AccessScope.fromDomainString("example.com")));
        query.setTypes(new MimeType[] {MimeTypes.IMAGE_WILDCARD});
        // The banner lives on a subdomain and is still included, the clip is excluded by the image
        // wildcard and the last resource by its domain. With SIZE and false the 5-byte banner
        // comes before the 3-byte logo, so false sorts descending.
        FetchResult<Resource> page = resources.getList(FetchPage.withOffset(0, 10), query, new Sort<>(ResourceSortField.SIZE, false));
        assertEquals(Arrays.asList(banner.getId(), logo.getId()), ids(page.getAllItems()));

        // The upper-case search still finds the logo through its lower-case name or description,
        // so matching ignores case. A null sort and FetchPage.all are accepted.
        query.setSearchString("LOGO");
        assertEquals(Collections.singletonList(logo.getId()), ids(resources.getList(FetchPage.all(), query, null).getAllItems()));
    }

    @ParameterizedTest
    @MethodSource("org.cyberix.portal.database.TestDatabase#databases")
    void linksAndPortalResourcesAreReplacedPerKeyAndSchedule(PortalDatabase database) {
        ResourcesDao resources = database.getResources();
        ResourceLinksDao links = database.getResourceLinks();
        PortalResourcesDao portalResources = database.getPortalResources();
        Portal portal = database.getPortals().createEmpty("guest", AccessScope.ROOT);
        int nights = database.getSchedules().create(portal.getId(), "nights", WeekSchedule.fromJson(new JSONObject())).getId();
        Resource logo = create(resources, "logo.png", "", "", MimeTypes.IMAGE_PNG, 1);
        Resource banner = create(resources, "banner.png", "", "", MimeTypes.IMAGE_PNG, 1);
        LinkKey key = new LinkKey(portal.getId(), LinkName.LEFT_BANNER, PortalLanguage.ENGLISH);

        // The scheduled set below keeps this unscheduled link, so get returns both links in the
        // order they were set.
        links.set(key, logo.getId());
        links.set(key, Collections.singletonList(Pair.of(banner.getId(), "{\"x\": 1}")), nights);
        List<ResourceLink> stored = links.get(key);
        assertEquals(Arrays.asList(logo.getId(), banner.getId()), stored.stream().map(ResourceLink::getResourceId).collect(Collectors.toList()));
        assertEquals(1, new JSONObject(stored.get(1).getParams()).getInt("x"));
        assertEquals(2, links.getAll(portal.getId(), PortalLanguage.ENGLISH).size());
        // With null as the third argument, only one of the portal's two links is counted.
        assertEquals(1, links.getAll(portal.getId(), PortalLanguage.ENGLISH, null).size());
        assertEquals(2, resources.getMapByLinks(stored).size());

        // A null schedule removes only the unscheduled logo link; the link tied to the schedule
        // stays.
        links.remove(key, null);
        assertEquals(Collections.singletonList(banner.getId()), ids(links.get(key)));
        // Deleting a resource also drops its links, so a lookup by its id returns an empty list.
        resources.delete(Collections.singletonList(banner.getId()));
        assertEquals(Collections.emptyList(), links.getAll(Collections.singletonList(banner.getId())));

        // Texts come back in the order given, the second one carrying its schedule id.
        portalResources.set(key, Arrays.asList(Pair.of(null, new TextContent(MimeTypes.PLAINTEXT, "http://a")),
                Pair.of(nights, new TextContent(MimeTypes.PLAINTEXT, "http://b"))));
        List<PortalResource> texts = portalResources.get(key);
        assertEquals("http://b", texts.get(1).getContent().getText());
        assertEquals(nights, texts.get(1).getScheduleId());
        assertEquals("http://a", portalResources.get(texts.get(0).getId()).getContent().getText());
        // Unlike links, setting a single text replaces every earlier text for the key, scheduled
        // or not.
        portalResources.set(key, new TextContent(MimeTypes.PLAINTEXT, "http://c"));
        assertEquals(Collections.singletonList("http://c"), portalResources.get(key).stream()
                .map(resource -> resource.getContent().getText()).collect(Collectors.toList()));
        portalResources.remove(key);
        assertEquals(Collections.emptyList(), portalResources.get(key));
    }

    private static Resource create(ResourcesDao resources, String name, String description, String domain, MimeType type, int size) {
        // Zero-filled content of the given size, with no metadata and no preview.
        return resources.create(name, description, AccessScope.fromDomainString(domain),
                new ContentSource(new byte[size], type, null, null));
    }

    /**
     * Accepts only Resource or ResourceLink items; any other type fails the cast with
     * ClassCastException.
     */
    private static List<Integer> ids(List<?> items) {
        return items.stream()
                .map(item -> item instanceof Resource ? ((Resource) item).getId() : ((ResourceLink) item).getResourceId())
                .collect(Collectors.toList());
    }

    private static byte[] read(InputStream content) throws IOException {
        // try-with-resources closes the DAO's stream after it has been drained.
        try (InputStream in = content) {
            return IOUtils.toByteArray(in);
        }
    }
}
