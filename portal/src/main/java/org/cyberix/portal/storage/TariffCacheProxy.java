package org.cyberix.portal.storage;

import com.github.benmanes.caffeine.cache.Cache;

import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.object.MercuryTariff;
import org.cyberix.portal.service.MercuryService;
import org.springframework.stereotype.Component;

/**
 * A cache where tariffs are being put whenever asked.<br/>
 * <br/>
 * When value is not present in cache - then method
 * {@link #retrieveTariff(String)}
 * will put it in cache and return the result.
 */
@Component
public class TariffCacheProxy {

    private final Cache<String, MercuryTariff> cache;
    private final MercuryService mercuryService;

    public TariffCacheProxy(CacheManager cacheManager, MercuryService mercuryService) {
        this.cache = cacheManager.getCache("tariffsCache");
        this.mercuryService = mercuryService;
    }

    /**
     * Method for getting tariff from cache, using
     * {@link MercuryService#retrieveTariff(String)} in case tariff was not found in cache
     */
    public MercuryTariff getTariff(String tariffCode) {
        // On a miss, the tariff is loaded and cached. A load failure propagates as a
        // RuntimeException and nothing is stored, so the next call retries.
        return cache.get(tariffCode, this::retrieveTariff);
    }

    private MercuryTariff retrieveTariff(String tariffCode) {
        try {
            // Wrapping is needed because the cache mapping function cannot throw checked
            // exceptions.
            return mercuryService.retrieveTariff(tariffCode);
        } catch (Exception e) {
            throw new RuntimeException(
                "Failed to retrieve tariff from mercury for code: " + tariffCode,
                e
            );
        }
    }
}
