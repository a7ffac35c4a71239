/*
 * Loads hotspot access lists of one of two types, MAC or DEF, from the NBI service, caches every
 * list of a type and domain as one entry, and picks a single list from it by name. The two public
 * getters fix the type and delegate to getAccessList, which reads the cache. On a miss,
 * retrieveAccessLists borrows a pooled client, and getListsRecursively fetches pages into one
 * shared list until the reported total is reached. Any load failure is logged and turned into a
 * null result, so callers cannot tell a failed load from a missing name.
 */
package org.cyberix.portal.storage;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessList;
import org.cyberix.radius.nbi.object.response.pcrf.userlists.xsd.NbiHotspotAccessListsResponse;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Cache and store HotSpot Access lists.<br/>
 * <br/>
 * Lists are loaded from NBI per list type and domain,<br/>
 * the requested list is then searched by name in the cached result.
 */
@Component
public class AccessListsStorage {

    private static final Logger logger = LogManager.getFormatterLogger(AccessListsStorage.class);

    private final Cache<String, List<NbiHotspotAccessList>> cache;
    private final NbiPool nbiPool;

    public static final String MAC_LIST = "MAC";
    public static final String DEF_LIST = "DEF";

    @Autowired
    public AccessListsStorage(CacheManager cacheManager,
                              NbiPool nbiPool)
    {
        this.cache = cacheManager.getCache("accessListsCache");
        this.nbiPool = nbiPool;
    }

    @Nullable
    public NbiHotspotAccessList getMacAccessList(String name, String domain) {
        return getAccessList(name, domain, MAC_LIST);
    }

    @Nullable
    public NbiHotspotAccessList getDefAccessList(String name, String domain) {
        return getAccessList(name, domain, DEF_LIST);
    }

    @Nullable
    private NbiHotspotAccessList getAccessList(String name, String domain, String listType) {
        // Lists of each type are cached apart per domain: a MAC request for domain "d1" uses key
        // "MAC_d1", and a DEF request uses "DEF_d1".
        var key = String.format("%s_%s", listType, domain);
        List<NbiHotspotAccessList> lists;
        try {
            // A loader exception reaches here wrapped in a RuntimeException. Caffeine stores no
            // entry when the loader throws, so the next request retries the NBI call.
            lists = cache.get(key, k -> retrieveAccessLists(domain, listType));
        } catch (Exception e) {
            logger.error("Failed to retrieve hotspot access lists", e);
            return null;
        }

        // Matching is exact and case-sensitive on the list name, and the first match wins. Only an
        // empty or unmatched cached result gives null here.
        return Objects.requireNonNull(lists).stream()
                .filter(list -> list.getName().equals(name))
                .findFirst()
                .orElse(null);
    }

    @NotNull
    private List<NbiHotspotAccessList> retrieveAccessLists(String domain, String listType) {
        var list = new ArrayList<NbiHotspotAccessList>();
        RadiusNbiClient client = null;
        // borrowObject may throw before client is assigned, hence the null check in finally.
        // Otherwise the client goes back to the pool whether loading succeeded or not.
        try {
            client = nbiPool.borrowObject();
            getListsRecursively(client, domain, listType, 1, list);
        } catch (Exception e) {
            throw new RuntimeException("Failed to retrieve hotspot access lists from NBI", e);
        } finally {
            if (client != null) {
                nbiPool.returnObject(client);
            }
        }
        return list;
    }

    private void getListsRecursively(RadiusNbiClient client, String domain, String listType,
                                     int page, List<NbiHotspotAccessList> list)
    {
        // Requests 20 entries per page, with pages numbered from 1. The one client is reused for
        // every page.
        NbiHotspotAccessListsResponse response;
        if (listType.equals(MAC_LIST)) {
            response = client.getPort().retrieveHotspotAccessLists(null, domain, 20, page, null, null);
        } else if (listType.equals(DEF_LIST)) {
            response = client.getPort().retrieveHotspotDefAccessLists(null, domain, 20, page, null, null);
        } else {
            // Only MAC_LIST and DEF_LIST are accepted. Any other type fails, and
            // retrieveAccessLists wraps the failure.
            throw new IllegalArgumentException("Illegal list type: " + listType);
        }
        // The response detail holds the total number of lists. A missing or non-numeric value
        // becomes 0, so paging stops after the first page.
        int count = NumberUtils.toInt(response.getDetail(), 0);
        list.addAll(response.getProfiles().getProfiles());

        // Keeps fetching while fewer lists have been gathered than the total. For a total of 45,
        // pages 1, 2 and 3 add 20, 20 and 5 lists, and the recursion stops at 45.
        if (count - list.size() > 0) {
            getListsRecursively(client, domain, listType, page + 1, list);
        }
    }
}
