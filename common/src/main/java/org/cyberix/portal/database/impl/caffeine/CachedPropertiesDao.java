/*
 * Wraps a properties DAO with three registry caches: groups and value sets keyed by module and
 * portal id, and single values keyed by group id and property name. Reads fill these caches from
 * the backend on a miss. setProperties writes to the backend, then drops the matching module and
 * portal entries of the first two caches and clears all single values.
 */
package org.cyberix.portal.database.impl.caffeine;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.database.dao.CachedDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Caches groups and values by module and portal id, and single values by group id and property
 * name. The cached Values are unchangeable, so callers that edit them take a mutable copy.
 */
public class CachedPropertiesDao implements PropertiesDao, CachedDao {

    private static final String PREFIX = "properties.";

    private final PropertiesDao backend;

    /**
     * Boxed because a module may have no group for a portal; a null portal id is kept as its own
     * key.
     */
    private final Cache<Pair<Module, Integer>, Box<PropertyGroup>> groups;
    private final Cache<Pair<Module, Integer>, Values> values;
    /**
     * Values of different property types share this cache as Object and are cast back in
     * getSingleValue.
     */
    private final Cache<Pair<Integer, String>, Box<Object>> singles;

    CachedPropertiesDao(PropertiesDao backend, CacheRegistry registry) {
        this.backend = backend;
        this.groups = registry.newCache(PREFIX + "groups");
        this.values = registry.newCache(PREFIX + "values");
        this.singles = registry.newCache(PREFIX + "singles");
    }

    @Override
    @Nullable
    public PropertyGroup getGroup(Module module, @Nullable Integer portalId) {
        return groups.get(Pair.of(module, portalId), k -> Box.of(backend.getGroup(module, portalId))).unbox();
    }

    @Override
    @NotNull
    public Values getProperties(Module module, @Nullable Integer portalId) {
        return values.get(Pair.of(module, portalId), k -> backend.getProperties(module, portalId));
    }

    @Override
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T getSingleValue(@Nullable PropertyGroup group, Property<T> property) {
        // Without a group there is no id to key by, so null is returned without touching the cache
        // or the backend.
        if (group == null) {
            return null;
        }
        return (T) singles.get(Pair.of(group.getId(), property.getName()),
                k -> Box.of(backend.getSingleValue(group, property))).unbox();
    }

    @Override
    public void setProperties(Values values, @Nullable Integer portalId) {
        backend.setProperties(values, portalId);
        // The key uses the module of the saved values, so the same pair that getGroup and
        // getProperties fill is the one dropped.
        Pair<Module, Integer> key = Pair.of(values.getModule(), portalId);
        groups.invalidate(key);
        // Qualified with this because the parameter named values hides the cache field.
        this.values.invalidate(key);
        // Single values are keyed by group id, which may not be known yet for a new group.
        singles.invalidateAll();
    }

    @Override
    @NotNull
    public <T> List<Portal> getPortalsByPropertyValue(Property<T> property, Values values) {
        return backend.getPortalsByPropertyValue(property, values);
    }

    @Override
    public void invalidateCache() {
        groups.invalidateAll();
        values.invalidateAll();
        singles.invalidateAll();
    }
}
