package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Creates the caches of the cached DAOs with the limits of one CacheConfig and keeps them by
 * name, so they can all be cleared at once. Caches are created while the DAOs are built; after
 * {@link #seal()} no more can be added.
 */
public class CacheRegistry {

    private final CacheConfig config;
    private final Map<String, Cache<?, ?>> caches = new LinkedHashMap<>();
    private boolean sealed;

    public CacheRegistry(CacheConfig config) {
        this.config = config;
    }

    /**
     * A cache of at most maxEntries entries.
     */
    <K, V> Cache<K, V> newCache(String name) {
        return register(name, builder().maximumSize(config.getMaxEntries()).build());
    }

    /**
     * A cache of lists, weighed by their sizes, so all lists together hold at most maxEntries
     * elements.
     */
    <K, V> Cache<K, List<V>> newListCache(String name) {
        return register(name, builder()
                .maximumWeight(config.getMaxEntries())
                .<K, List<V>>weigher((key, list) -> Math.max(1, list.size()))
                .build());
    }

    /**
     * A cache of contents, weighed by their lengths, so all of them together hold at most
     * maxResourceBytes bytes.
     */
    <K> Cache<K, byte[]> newBytesCache(String name) {
        return register(name, builder()
                .maximumWeight(config.getMaxResourceBytes())
                .<K, byte[]>weigher((key, bytes) -> bytes.length)
                .build());
    }

    int getMaxResourceBytes() {
        return config.getMaxResourceBytes();
    }

    /**
     * Forbids new caches; called once every cached DAO is built.
     */
    public synchronized void seal() {
        sealed = true;
    }

    /**
     * Clears every registered cache.
     */
    public synchronized void invalidateAll() {
        caches.values().forEach(Cache::invalidateAll);
    }

    private Caffeine<Object, Object> builder() {
        return Caffeine.newBuilder().expireAfterWrite(config.getExpireTime());
    }

    private synchronized <K, V> Cache<K, V> register(String name, Cache<K, V> cache) {
        if (sealed) {
            throw new IllegalStateException("Cache registry is sealed, cannot add cache " + name);
        }
        if (caches.putIfAbsent(name, cache) != null) {
            throw new IllegalArgumentException("Duplicate cache name: " + name);
        }
        return cache;
    }
}
