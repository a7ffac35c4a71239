/*
 * Caches the message lookups of a messages DAO in two registry caches: a map of all messages per
 * portal and language, and one entry per single message. Each write goes to the backend first and
 * then invalidates the affected entries, so a write that throws leaves the caches as they were.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.MessagesDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches the messages of a portal and language, and single messages.
 */
public class CachedMessagesDao implements MessagesDao, CachedDao {

    private static final String PREFIX = "messages.";

    private final MessagesDao backend;

    /**
     * Keys are (portal id, language). The stored maps are unmodifiable because every caller of the
     * same key gets the same map.
     */
    private final Cache<Pair<Integer, PortalLanguage>, Map<MessageName, String>> all;
    /**
     * Messages are boxed because a missing message is null, which Caffeine cannot store; an absent
     * message is therefore cached too until a write drops it.
     */
    private final Cache<Triple<Integer, PortalLanguage, MessageName>, Box<String>> singles;

    CachedMessagesDao(MessagesDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.all = registry.newCache(PREFIX + "all");
        this.singles = registry.newCache(PREFIX + "singles");
    }

    @Override
    @NotNull
    public Map<MessageName, String> getAllMessages(int portalId, PortalLanguage language) {
        return all.get(Pair.of(portalId, language),
                k -> Collections.unmodifiableMap(backend.getAllMessages(portalId, language)));
    }

    @Override
    @Nullable
    public String getMessage(int portalId, PortalLanguage language, MessageName name) {
        return singles.get(Triple.of(portalId, language, name),
                k -> Box.of(backend.getMessage(portalId, language, name))).unbox();
    }

    @Override
    public void setMessage(int portalId, PortalLanguage language, MessageName name, String text) {
        backend.setMessage(portalId, language, name, text);
        all.invalidate(Pair.of(portalId, language));
        singles.invalidate(Triple.of(portalId, language, name));
    }

    @Override
    public void setMessages(int portalId, PortalLanguage language, Map<MessageName, String> messages) {
        backend.setMessages(portalId, language, messages);
        all.invalidate(Pair.of(portalId, language));
        // Only the single entries named in the map are dropped; other messages of the portal and
        // language stay cached.
        messages.keySet().forEach(name -> singles.invalidate(Triple.of(portalId, language, name)));
    }

    @Override
    public void invalidateCache() {
        all.invalidateAll();
        singles.invalidateAll();
    }
}
