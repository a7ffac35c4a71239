package org.cyberix.portal.core.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;

/**
 * Значения настроек одного модуля, keyed by property name. Only values that were set are held; a
 * value may be null, which reads as "not set" for {@link #getOrDefault}. Instances of this class
 * are not changed after creation; {@link Mutable} is the editable form.
 */
public class Values {

    private final Module module;
    final Map<String, Object> values;

    Values(@NotNull Module module, @NotNull Map<String, Object> values) {
        this.module = module;
        this.values = values;
    }

    /** Empty values of a module. */
    @NotNull
    public static Values create(@NotNull Module module) {
        return new Values(module, Collections.emptyMap());
    }

    /**
     * Values of a module read from a JSON object keyed by property name. Each value goes through
     * its property's codec. A key that is no property of the module is rejected.
     */
    @NotNull
    public static Values load(@NotNull Module module, @NotNull JSONObject json) {
        final Mutable result = create(module).toMutable();
        for (String name : json.keySet()) {
            result.putValue(module.getPropertyDefinition(name), json.get(name));
        }
        return result.copy();
    }

    public Module getModule() {
        return module;
    }

    /** Stored value, or null when none is set. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(@NotNull Property<T> property) {
        return (T) values.get(property.getName());
    }

    /** Stored value, or the given one when none is set. */
    public <T> T get(@NotNull Property<T> property, T defaultValue) {
        final T value = get(property);
        return value != null ? value : defaultValue;
    }

    /** Stored value, or the property's default when none is set. */
    public <T> T getOrDefault(@NotNull Property<T> property) {
        return get(property, property.getDefaultValue());
    }

    /** True when a value of the property is held, even a null one. */
    public boolean containsProperty(@NotNull Property<?> property) {
        return values.containsKey(property.getName());
    }

    /** Held values keyed by property name, in the order they were set. */
    @NotNull
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    /** Unchangeable snapshot of the values held now. */
    @NotNull
    public Values copy() {
        return new Values(module, new LinkedHashMap<>(values));
    }

    /** Editable copy. */
    @NotNull
    public Mutable toMutable() {
        return new Mutable(module, new LinkedHashMap<>(values));
    }

    @Override
    public String toString() {
        return module.getStoredName() + values;
    }

    /**
     * Editable values. Only properties registered in the module can be set.
     */
    public static class Mutable extends Values {

        Mutable(@NotNull Module module, @NotNull Map<String, Object> values) {
            super(module, values);
        }

        public <T> Mutable set(@NotNull Property<T> property, @Nullable T value) {
            getModule().checkBelongs(property);
            values.put(property.getName(), value);
            return this;
        }

        /** The held values themselves; changes to the map change these values. */
        @NotNull
        @Override
        public Map<String, Object> getValues() {
            return values;
        }

        /** Sets the property's default value explicitly, so it is stored. */
        public <T> Mutable setDefaultValue(@NotNull Property<T> property) {
            return set(property, property.getDefaultValue());
        }

        /** Sets every value the other values hold over the ones held here. */
        public Mutable merge(@NotNull Values other) {
            other.values.forEach((name, value) -> putValue(getModule().getPropertyDefinition(name), value));
            return this;
        }

        private <T> void putValue(Property<T> property, Object value) {
            set(property, property.getCodec().fromJson(value));
        }
    }
}
