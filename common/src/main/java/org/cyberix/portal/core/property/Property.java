package org.cyberix.portal.core.property;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Определение настройки: its stored name, the codec of its value and the value used when none is
 * stored. Definitions are shared constants of the ModuleDefinition classes and compare by
 * identity.
 *
 * @param <T> тип значения
 */
public final class Property<T> {

    private final String name;
    private final Codec<T> codec;
    private final T defaultValue;

    public Property(@NotNull String name, @NotNull Codec<T> codec, @Nullable T defaultValue) {
        this.name = name;
        this.codec = codec;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Codec<T> getCodec() {
        return codec;
    }

    @Nullable
    public T getDefaultValue() {
        return defaultValue;
    }

    /** Stored form of a value. */
    @Nullable
    public byte[] write(@Nullable T value) {
        return codec.write(value);
    }

    /** Value of a stored form. */
    @Nullable
    public T read(@Nullable byte[] data) {
        return codec.read(data);
    }

    @Override
    public String toString() {
        return name;
    }
}
