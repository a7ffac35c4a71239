package org.cyberix.portal.database.dao;

/**
 * DAO, кэширующий прочитанные данные.
 */
public interface CachedDao {

    /**
     * Drops every cached entry, so the next reads go to the backend.
     */
    void invalidateCache();
}
