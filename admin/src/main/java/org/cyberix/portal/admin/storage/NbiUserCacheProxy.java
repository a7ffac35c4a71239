/*
 * Returns NBI auth users by username from the Caffeine cache named nbiUserCache. On a miss it
 * borrows an NBI client from the pool, fetches the user and stores it before returning. The lookup
 * and the store are separate calls, so two concurrent misses for one name may each query NBI.
 */
package org.cyberix.portal.admin.storage;

import com.github.benmanes.caffeine.cache.Cache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthUser;
import org.springframework.stereotype.Component;

@Component
public class NbiUserCacheProxy {
    private static final Logger logger = LogManager.getFormatterLogger(NbiUserCacheProxy.class);

    private final Cache<String, NbiAuthUser> nbiUserCache;
    private final NbiPool nbiPool;

    public NbiUserCacheProxy(CacheManager cacheManager, NbiPool nbiPool) {
        this.nbiUserCache = cacheManager.getCache("nbiUserCache");
        this.nbiPool = nbiPool;
    }

    /**
     * Вызов метода {@link Cache#getIfPresent(Object)} для извлечения пользователя, с последующим
     * поиском его через NBI, в том числе и полную загрузку в кеш, в случае неудачи.
     *
     * @param username Имя пользователя.
     *
     * @return Пользователь.
     *
     * @throws CyberixException В случае, если пользователь не найден.
     */
    public NbiAuthUser get(String username) throws CyberixException {
        // A hit returns without any NBI call, so an entry reflects NBI as it was when fetched
        // until the cache itself drops it.
        NbiAuthUser authUser = nbiUserCache.getIfPresent(username);

        if (authUser == null) {
            try {
                authUser = retrieveFromNbi(username);
                nbiUserCache.put(username, authUser);
            } catch (Exception ex) {
                logger.warn(() -> "Auth user not found by name: " + username);
                throw new CyberixException(6006, String.format("%s not found in the user cache!",
                        username));
            }
        }

        return authUser;
    }

    private NbiAuthUser retrieveFromNbi(final String username) throws Exception {
        RadiusNbiClient nbi = nbiPool.borrowObject();

        try {
            // The looked-up name is set on the client only for the duration of this request.
            nbi.setRealUserName(username);
            return nbi.getPort().getAuthUser(username).getResponse();
        } finally {
            // Runs even when getAuthUser throws, so the client goes back to the pool without this
            // user's name still set on it.
            nbi.setRealUserName(null);
            nbiPool.returnObject(nbi);
        }
    }
}
