/*
 * Lists the portal caches, each tied to a DAO class whose simple name is the cache name. forName
 * turns such a name back into its constant and fails on any name not listed.
 */
package org.cyberix.portal.commons.rpc;

import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PollStatDao;
import org.cyberix.portal.database.dao.PollsDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.jetbrains.annotations.NotNull;

/**
 * Portal cache type
 */
public enum PortalCache {
    MESSAGES(MessagesDao.class),
    PORTAL_RESOURCES(PortalResourcesDao.class),
    PORTALS(PortalsDao.class),
    PROPERTIES(PropertiesDao.class),
    RESOURCE_LINKS(ResourceLinksDao.class),
    RESOURCES(ResourcesDao.class),
    SCHEDULES(SchedulesDao.class),
    TARIFF_LINKS(TariffLinksDao.class),
    POLL(PollsDao.class),
    POLL_STAT(PollStatDao.class);

    private final Class<?> daoClass;

    PortalCache(Class<?> daoClass) {
        this.daoClass = daoClass;
    }

    public String getName() {
        // For example, MESSAGES is named "MessagesDao".
        return daoClass.getSimpleName();
    }

    public Class<?> getDaoClass() {
        return daoClass;
    }

    /**
     * A case-sensitive linear scan over the constants; a null or unknown name throws
     * IllegalArgumentException instead of returning null.
     */
    @NotNull
    public static PortalCache forName(String cacheName) {
        for (PortalCache cache : PortalCache.values()) {
            if (cache.getName().equals(cacheName)) {
                return cache;
            }
        }

        throw new IllegalArgumentException("Undefined cache: " + cacheName);
    }
}
