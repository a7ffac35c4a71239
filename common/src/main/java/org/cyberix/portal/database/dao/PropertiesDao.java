package org.cyberix.portal.database.dao;

import java.util.List;

import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.Values;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Настройки модулей. The values of a module are kept in a group, one global group per global
 * module (portalId null) and one group per portal for the others.
 */
public interface PropertiesDao {

    /**
     * The group of the module, or null when none is stored.
     */
    @Nullable
    PropertyGroup getGroup(Module module, @Nullable Integer portalId);

    /**
     * The stored values of a global module.
     */
    @NotNull
    default Values getProperties(Module module) {
        return getProperties(module, null);
    }

    /**
     * The stored values of the module's group; empty when there is no group.
     */
    @NotNull
    Values getProperties(Module module, @Nullable Integer portalId);

    /**
     * The stored value, or null when there is none (or no group).
     */
    @Nullable
    <T> T getSingleValue(@Nullable PropertyGroup group, Property<T> property);

    /**
     * The stored value, or defaultValue when there is none.
     */
    default <T> T getSingleValue(@Nullable PropertyGroup group, Property<T> property, T defaultValue) {
        T value = getSingleValue(group, property);
        return value != null ? value : defaultValue;
    }

    /**
     * The stored value, or the property's default value when there is none.
     */
    default <T> T getSingleValueOrDefault(@Nullable PropertyGroup group, Property<T> property) {
        return getSingleValue(group, property, property.getDefaultValue());
    }

    /**
     * Stores the values into the group of their module, which is created when missing. A null
     * value removes the stored one; properties not among the values keep theirs.
     */
    void setProperties(Values values, @Nullable Integer portalId);

    /**
     * Portals whose group of the values' module stores the same value of the property as the
     * values hold.
     */
    @NotNull
    <T> List<Portal> getPortalsByPropertyValue(Property<T> property, Values values);
}
