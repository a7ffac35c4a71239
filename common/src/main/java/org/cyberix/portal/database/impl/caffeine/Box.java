package org.cyberix.portal.database.impl.caffeine;

import org.jetbrains.annotations.Nullable;

/**
 * Holds a value that may be null, so that a null result can be kept in a cache, which takes no
 * null values.
 *
 * @param <T> тип значения
 */
final class Box<T> {

    private static final Box<?> EMPTY = new Box<>(null);

    @Nullable
    private final T value;

    private Box(@Nullable T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    static <T> Box<T> of(@Nullable T value) {
        return value == null ? (Box<T>) EMPTY : new Box<>(value);
    }

    @Nullable
    T unbox() {
        return value;
    }
}
