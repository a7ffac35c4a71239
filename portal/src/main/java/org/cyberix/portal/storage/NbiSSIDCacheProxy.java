/*
 * Answers whether an SSID is operational, caching one Boolean per name and domain in "ssidCache"
 * and asking NBI only on a cache miss. Any failure during lookup or loading reaches callers as a
 * LocalizedException with the key nbi.error.
 */
package org.cyberix.portal.storage;

import com.github.benmanes.caffeine.cache.Cache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.portal.service.NbiService;
import org.cyberix.radius.nbi.object.response.xsd.NbiCodeSsidResponse;
import org.cyberix.radius.nbi.object.response.xsd.NbiParameter;
import org.springframework.stereotype.Component;

@Component
public class NbiSSIDCacheProxy {
    private static final Logger logger = LogManager.getFormatterLogger(NbiSSIDCacheProxy.class);

    private final Cache<NameDomain, Boolean> cache;

    private final NbiPool nbiPool;
    private final NbiService nbiService;

    public NbiSSIDCacheProxy(CacheManager cacheManager, NbiPool nbiPool, NbiService nbiService) {
        this.cache = cacheManager.getCache("ssidCache");
        this.nbiPool = nbiPool;
        this.nbiService = nbiService;
    }

    public Boolean isOperational(final NameDomain ssid) throws LocalizedException {
        try {
            // Caffeine runs the loader only for an absent key and stores its result; when the
            // loader throws, nothing is stored, so the next call asks NBI again. A null ssid makes
            // Caffeine throw NullPointerException, which is wrapped here as well.
            return cache.get(ssid, this::isOperationalSsid);
        } catch (Exception e) {
            throw new LocalizedException(e, "Failed to read from cache", "nbi.error");
        }
    }

    private Boolean isOperationalSsid(NameDomain ssid) {
        NbiCodeSsidResponse response;
        try {
            response = nbiService.retrieveSSID(nbiPool, ssid.getName(), ssid.getDomain());
        } catch (CyberixException e) {
            // A Function loader cannot throw checked exceptions, hence the unchecked wrapper,
            // which isOperational turns back into a LocalizedException.
            throw new RuntimeException("Failed to retrieve SSID from NBI", e);
        }
        // Response code 16 skips the attribute scan and falls through to TRUE.
        if (response.getCode() == 16) {
            logger.info(() -> "No SSID '" + ssid + "' in SSID manager");
        } else {
            for (NbiParameter parameter : response.getResponse().getAttr()) {
                if (parameter.getName().equals("Ssid_Status")) {
                    return parameter.getValue().equalsIgnoreCase("operational");
                }
            }
        }
        // Reached on code 16 or when no Ssid_Status attribute is present, so an SSID with unknown
        // status counts as operational and that answer is cached.
        return Boolean.TRUE;
    }
}
