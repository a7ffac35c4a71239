package org.cyberix.portal.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for org.json.
 */
public final class JsonUtils {

    private JsonUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Collects stream elements into a JSONArray in encounter order.
     */
    public static <T> Collector<T, ?, JSONArray> arrayCollector() {
        return Collector.of(JSONArray::new, JSONArray::put, (left, right) -> {
            right.forEach(left::put);
            return left;
        });
    }

    /**
     * Reads a required integer. A missing key or a value that is not an integer fails with a
     * message naming the key.
     */
    public static int getInt(String key, JSONObject json) {
        final Object value = json.opt(key);
        if (!(value instanceof Integer)) {
            throw new JSONException("Integer value expected for key \"" + key + "\", got: " + value);
        }
        return (Integer) value;
    }

    /**
     * An integer, or null when the key is missing or null.
     */
    public static Integer optInteger(String key, JSONObject json) {
        return json.isNull(key) ? null : json.getInt(key);
    }

    /**
     * A string, or null when the key is missing or null.
     */
    public static String optString(String key, JSONObject json) {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Copies the array into a list, checking each element's type.
     */
    public static <T> List<T> toList(JSONArray array, Class<T> type) {
        final List<T> result = new ArrayList<>(array.length());
        for (Object item : array) {
            if (!type.isInstance(item)) {
                throw new JSONException("Value of type " + type.getSimpleName() + " expected, got: " + item);
            }
            result.add(type.cast(item));
        }
        return result;
    }
}
