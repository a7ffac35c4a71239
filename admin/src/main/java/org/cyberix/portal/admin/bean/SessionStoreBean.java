/*
 * Maps random UUID tokens to session ids in the shared cache named "sessionCache" taken from
 * CacheManager. add issues a token, get and remove work by token, and findUuidForSession does the
 * reverse lookup from session id to token.
 */
package org.cyberix.portal.admin.bean;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class SessionStoreBean {
    private static final Logger logger = LogManager.getFormatterLogger(SessionStoreBean.class);

    private final Cache<String, String> sessionCache;

    public SessionStoreBean(CacheManager cacheManager) {
        this.sessionCache = cacheManager.getCache("sessionCache");
    }

    public String add(String sessionId) {
        // A new random key is made on each call, so adding the same session id twice leaves two
        // tokens pointing at it.
        String uuid = UUID.randomUUID().toString();
        logger.debug("adding user session %s to the store, uuid: %s", sessionId, uuid);
        sessionCache.put(uuid, sessionId);
        return uuid;
    }

    /**
     * Returns null when the token was never added, was removed or has been evicted.
     */
    @Nullable
    public String get(String uuid) {
        return sessionCache.getIfPresent(uuid);
    }

    public void remove(String uuid) {
        logger.debug("removing session from the store, uuid: %s", uuid);
        // A null token is skipped because the cache does not accept null keys.
        if (uuid != null) {
            sessionCache.invalidate(uuid);
        }
    }

    public String findUuidForSession(String session) {
        logger.debug("searching session %s in the store", session);
        // Linear scan over every key. When one session id has several tokens, the one returned
        // depends on the map's iteration order.
        for (String uuid : sessionCache.asMap().keySet()) {
            // The entry may vanish between listing the keys and reading the value, so a null here
            // is skipped rather than compared.
            String sessionId = sessionCache.getIfPresent(uuid);
            if (sessionId != null && sessionId.equals(session)) {
                logger.debug("found uuid %s for session %s in the store", uuid, session);
                return uuid;
            }
        }
        return null;
    }

}
