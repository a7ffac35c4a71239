package org.cyberix.portal.database.impl.caffeine;

import java.time.Duration;

/**
 * Limits of the database caches: entries of each cache, bytes of cached resource content in all,
 * and the time an entry lives after it was written.
 */
public class CacheConfig {

    private final int maxEntries;
    private final int maxResourceBytes;
    private final Duration expireTime;

    public CacheConfig(int maxEntries, int maxResourceBytes, Duration expireTime) {
        this.maxEntries = maxEntries;
        this.maxResourceBytes = maxResourceBytes;
        this.expireTime = expireTime;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public int getMaxResourceBytes() {
        return maxResourceBytes;
    }

    public Duration getExpireTime() {
        return expireTime;
    }
}
