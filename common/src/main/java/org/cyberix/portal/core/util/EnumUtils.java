package org.cyberix.portal.core.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Helpers for enums.
 */
public final class EnumUtils {

    private EnumUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Maps each constant by the key the function gives it, in declaration order. Two constants with
     * the same key are a programming error and fail the enum's initialization.
     */
    public static <K, T> Map<K, T> collectToMap(T[] values, Function<T, K> keyMapper) {
        final Map<K, T> map = new LinkedHashMap<>();
        for (T value : values) {
            final K key = keyMapper.apply(value);
            if (map.put(key, value) != null) {
                throw new IllegalStateException("Duplicate key " + key + " of " + value);
            }
        }
        return Collections.unmodifiableMap(map);
    }
}
