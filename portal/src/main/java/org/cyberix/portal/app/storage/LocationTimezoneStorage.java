/*
 * Resolves the time zone for a domain by asking NbiService for a zone id and caching the parsed
 * ZoneId per domain string. A null domain, a failed lookup or an unparseable id all yield the JVM
 * default zone, so callers always get a usable zone. A failed lookup leaves no cache entry, so the
 * next call for that domain tries again.
 */
package org.cyberix.portal.app.storage;

import com.github.benmanes.caffeine.cache.Cache;

import java.time.ZoneId;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.portal.service.NbiService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LocationTimezoneStorage {

    private static final Logger logger = LogManager.getFormatterLogger(LocationTimezoneStorage.class);

    private final NbiPool nbiPool;
    private final NbiService nbiService;
    private final Cache<String, ZoneId> cache;

    @Autowired
    public LocationTimezoneStorage(NbiPool nbiPool,
                                   CacheManager cacheManager,
                                   NbiService nbiService) {
        this.cache = cacheManager.getCache("domainTimezoneCache");
        this.nbiPool = nbiPool;
        this.nbiService = nbiService;
    }

    public ZoneId getWithFallback(@Nullable final String domain) {

        if (domain != null) {
            try {
                // Caffeine runs the loader only on a cache miss. An exception from the loader
                // reaches the catch below and stores no entry.
                return cache.get(domain, this::retrieveDomainTimezone);
            }
            catch (RuntimeException ex) {
                logger.error("Failed to get timezone for domain '%s': %s", domain, ex.getMessage());
            }
        }
        // Reached for a null domain or after a logged failure. The fallback is not cached.
        return ZoneId.systemDefault();
    }

    private ZoneId retrieveDomainTimezone(String domain) {
        try {
            String timezoneId = nbiService.retrieveDomainTimezone(nbiPool, domain);
            // ZoneId.of throws for a null, unknown or malformed id, so such values end in the
            // catch below instead of being cached.
            return ZoneId.of(timezoneId);
        }
        catch (Exception e) {
            // Rethrown unchecked, so getWithFallback() logs it and falls back to the system zone.
            throw new RuntimeException(e);
        }
    }
}
