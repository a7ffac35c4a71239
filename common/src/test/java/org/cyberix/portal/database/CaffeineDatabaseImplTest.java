/*
 * Checks that the Caffeine-cached database keeps serving cached reads after rows change under it
 * through unwrap(). Fresh rows come back only once a single DAO or the whole cache registry is
 * invalidated. It then checks, by reflection, that each PortalCache names a DAO type that the
 * database returns from a getter as a CachedDao.
 */
package org.cyberix.portal.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.impl.caffeine.CacheConfig;
import org.cyberix.portal.database.impl.caffeine.CaffeineDatabaseImpl;
import org.junit.jupiter.api.Test;

/**
 * Clearing the caches when the database was changed behind them, as the service API
 * "/service/database/cache/clear" and the token check of the portal do.
 */
class CaffeineDatabaseImplTest {

    @Test
    void cachesAreClearedAfterChangesBehindThem() throws Exception {
        TestDatabase.clean();
        CaffeineDatabaseImpl database = new CaffeineDatabaseImpl(TestDatabase.jooq(), new CacheConfig(100, 1024, Duration.ofHours(1)));
        PropertiesDao properties = database.getProperties();
        properties.setProperties(token("a"), null);
        PropertyGroup group = properties.getGroup(Module.CONSTRUCTOR, null);
        // This first read fills the cache with token "a".
        assertEquals("a", properties.getSingleValue(group, EpcProperties.SERVICE_TOKEN));

        // Another program (the admin) writes to the database directly.
        database.unwrap().getProperties().setProperties(token("b"), null);
        // The write through unwrap() bypasses the cache, so the cached DAO still returns the old
        // "a".
        assertEquals("a", properties.getSingleValue(group, EpcProperties.SERVICE_TOKEN));
        ((CachedDao) properties).invalidateCache();
        // After invalidateCache the read reaches the database and sees "b".
        assertEquals("b", properties.getSingleValue(group, EpcProperties.SERVICE_TOKEN));

        Portal portal = database.getPortals().createEmpty("guest", AccessScope.ROOT);
        assertEquals(portal, database.getPortals().findByName("guest"));
        database.unwrap().getPortals().edit(new Portal(portal.getId(), "renamed", AccessScope.ROOT));
        database.getCacheRegistry().invalidateAll();
        // The rename went around the cache. Only after invalidateAll does the lookup by the old
        // name miss and return null.
        assertNull(database.getPortals().findByName("guest"));

        // The service API finds the DAO of a named cache by its getter and clears it as a CachedDao.
        for (PortalCache cache : PortalCache.values()) {
            // Takes the first declared method whose return type equals the cache's DAO class. If
            // none matches, orElseThrow fails the test.
            Method getter = Arrays.stream(CaffeineDatabaseImpl.class.getDeclaredMethods())
                    .filter(method -> method.getReturnType() == cache.getDaoClass())
                    .findFirst()
                    .orElseThrow();
            // The getter is invoked without arguments, and the cache name serves as the failure
            // message.
            assertInstanceOf(CachedDao.class, getter.invoke(database), cache.getName());
        }
    }

    /**
     * Builds CONSTRUCTOR module values holding only the service token.
     */
    private static Values token(String token) {
        return Values.create(Module.CONSTRUCTOR).toMutable().set(EpcProperties.SERVICE_TOKEN, token);
    }
}
