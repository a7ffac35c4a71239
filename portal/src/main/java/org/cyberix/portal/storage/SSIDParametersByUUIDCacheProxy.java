/*
 * Maps an external UUID to SSID name, service domain, geo domain and portal name, caching each
 * result in "ssidParametersByUUIDCache" and querying NBI only on a miss. Every failure reaches the
 * caller as an EncodedException: those raised while loading keep their own error code, and
 * anything else becomes FAILED_TO_GET_PORTAL_PARAMETERS_BY_UUID.
 */
package org.cyberix.portal.storage;

import com.github.benmanes.caffeine.cache.Cache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.cisco.SSIDParametersByUUID;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.portal.service.NbiService;
import org.cyberix.radius.nbi.object.response.ssidlink.xsd.NbiVendorSsidLinkParamsResponse;
import org.springframework.stereotype.Component;

@Component
public class SSIDParametersByUUIDCacheProxy {
    private static final Logger logger = LogManager.getFormatterLogger(SSIDParametersByUUIDCacheProxy.class);

    private final Cache<String, SSIDParametersByUUID> ssidParametersByUUIDCache;

    private final NbiPool nbiPool;
    private final NbiService nbiService;

    public SSIDParametersByUUIDCacheProxy(CacheManager cacheManager, NbiPool nbiPool, NbiService nbiService) {
        this.ssidParametersByUUIDCache = cacheManager.getCache("ssidParametersByUUIDCache");
        this.nbiPool = nbiPool;
        this.nbiService = nbiService;
    }

    public SSIDParametersByUUID getSSIDParametersByUUID(String uuid) {
        try {
            return ssidParametersByUUIDCache.get(uuid, this::getSSIDParametersByUUIDFromNbi);
        } catch (EncodedException e) {
            throw e;
        } catch (Exception e) {
            throw new EncodedException(ErrorCode.FAILED_TO_GET_PORTAL_PARAMETERS_BY_UUID, "Error reading SSID parameters from cache", e);
        }
    }

    private SSIDParametersByUUID getSSIDParametersByUUIDFromNbi(String uuid) {
        NbiVendorSsidLinkParamsResponse response;
        try {
            response = nbiService.retrieveSSIDParametersByExternalUUID(nbiPool, uuid);
        } catch (CyberixException e) {
            throw new EncodedException(ErrorCode.FAILED_TO_GET_PORTAL_PARAMETERS_BY_UUID, "Failed to retrieve SSID from NBI", e);
        }

        // Code 546 is thrown rather than cached, so every later request for the same uuid queries
        // NBI again.
        if (response.getCode() == 546) {
            logger.info(() -> "No SSID PARAMS for uuid: " + uuid + " in SSID manager");

            throw new EncodedException(ErrorCode.CISCO_PORTAL_SSID_MISCONFIGURED);
        } else {
            String geoDomain = response.getParams().getGeoDomain();
            String serviceDomain = response.getParams().getServiceDomain();
            String ssidName = response.getParams().getSsidName();
            String portalName = response.getParams().getPortalName();

            // The constructor takes ssid name, service domain, geo domain, portal name, which is
            // not the order the values are read above; keep the arguments in that order when
            // editing.
            return new SSIDParametersByUUID(ssidName, serviceDomain, geoDomain, portalName);
        }
    }
}
