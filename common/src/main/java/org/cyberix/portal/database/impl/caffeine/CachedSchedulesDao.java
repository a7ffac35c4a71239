/*
 * Wraps a SchedulesDao with a cache of schedules by id, while lookups by portal and name and the
 * per-portal lists go to the backend each time. Edits and deletes reach the backend before the
 * cached id is dropped, so the next get(id) reloads the stored schedule.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.List;

import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.schedule.WeekSchedule;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches schedules by id.
 */
public class CachedSchedulesDao implements SchedulesDao, CachedDao {

    private static final String PREFIX = "schedules.";

    private final SchedulesDao backend;

    private final Cache<Integer, Schedule> byId;

    CachedSchedulesDao(SchedulesDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.byId = registry.newCache(PREFIX + "byId");
    }

    @Override
    @NotNull
    public Schedule get(int id) {
        return byId.get(id, backend::get);
    }

    @Override
    @Nullable
    public Schedule get(int portalId, String name) {
        // Not cached, so a renamed schedule is found under its new name at once.
        return backend.get(portalId, name);
    }

    @Override
    @NotNull
    public List<Schedule> getAll(int portalId) {
        return backend.getAll(portalId);
    }

    @Override
    @NotNull
    public Schedule create(int portalId, String name, WeekSchedule weekSchedule) {
        // Lists are read from the backend, so a new schedule shows in getAll without any
        // invalidation.
        return backend.create(portalId, name, weekSchedule);
    }

    @Override
    public void edit(int id, String name, WeekSchedule weekSchedule) {
        backend.edit(id, name, weekSchedule);
        byId.invalidate(id);
    }

    @Override
    public void delete(int id) {
        backend.delete(id);
        byId.invalidate(id);
    }

    @Override
    public void invalidateCache() {
        byId.invalidateAll();
    }
}
