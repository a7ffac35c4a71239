package org.cyberix.portal.core.property;

import org.jetbrains.annotations.Nullable;

/**
 * Converts a setting's value to the bytes stored in the properties table and back. Null stays
 * null both ways.
 *
 * @param <T> тип значения
 */
public interface Codec<T> {

    @Nullable
    byte[] write(@Nullable T value);

    @Nullable
    T read(@Nullable byte[] data);

    /**
     * Converts a value taken from a JSON request: a value of the setting's type is kept, anything
     * else is read from its text form as if it were stored.
     */
    @Nullable
    T fromJson(@Nullable Object value);
}
