package org.cyberix.portal.core.property;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Codecs of the setting value types. Values are stored as UTF-8 text: booleans as "true"/"false",
 * numbers in decimal, durations as a whole number of the codec's unit, enums as their lower-case
 * constant name, lists and JSON as JSON text. Only {@link #IDENTITY} stores raw bytes.
 */
public final class Codecs {

    public static final Codec<Boolean> BOOLEAN = text(Boolean.class, String::valueOf, Boolean::parseBoolean);

    public static final Codec<String> STRING = text(String.class, Function.identity(), Function.identity());

    public static final Codec<Integer> INTEGER = text(Integer.class, String::valueOf, s -> Integer.valueOf(s.trim()));

    /** Raw bytes, stored as they are (key containers, certificates). */
    public static final Codec<byte[]> IDENTITY = new Codec<byte[]>() {
        @Override
        public byte[] write(byte[] value) {
            return value;
        }

        @Override
        public byte[] read(byte[] data) {
            return data;
        }

        @Override
        public byte[] fromJson(Object value) {
            if (value == null || JSONObject.NULL.equals(value)) {
                return null;
            }
            return value instanceof byte[] ? (byte[]) value : value.toString().getBytes(StandardCharsets.UTF_8);
        }
    };

    public static final Codec<JSONArray> JSON_ARRAY = text(JSONArray.class, JSONArray::toString, JSONArray::new);

    public static final Codec<JSONObject> JSON_OBJECT = text(JSONObject.class, JSONObject::toString, JSONObject::new);

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static final Codec<List<String>> JSON_ARRAY_STRING = text((Class<List<String>>) (Class) List.class,
            list -> new JSONArray(list).toString(),
            s -> toStrings(new JSONArray(s)));

    public static final Codec<PortalLanguage> LANGUAGE = text(PortalLanguage.class, PortalLanguage::getTag, PortalLanguage::byTag);

    /** Set of languages as a JSON array of tags, e.g. ["ru","en"]. */
    public static final Codec<LanguageSet> LANGUAGE_SET = text(LanguageSet.class,
            set -> new JSONArray(set.getTags()).toString(),
            s -> LanguageSet.ofTags(toStrings(new JSONArray(s))));

    public static final Codec<Duration> TIME_SECONDS = text(Duration.class,
            d -> String.valueOf(d.getSeconds()), s -> Duration.ofSeconds(Long.parseLong(s.trim())));

    public static final Codec<Duration> TIME_MINUTES = text(Duration.class,
            d -> String.valueOf(d.toMinutes()), s -> Duration.ofMinutes(Long.parseLong(s.trim())));

    private Codecs() {
        throw new UnsupportedOperationException();
    }

    /**
     * Enum stored by its lower-case constant name. Reading ignores case.
     */
    public static <E extends Enum<E>> Codec<E> ofEnum(Class<E> type) {
        return text(type, e -> e.name().toLowerCase(Locale.ROOT), s -> {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(s.trim())) {
                    return constant;
                }
            }
            throw new IllegalArgumentException("Unknown " + type.getSimpleName() + " value: " + s);
        });
    }

    /**
     * List of objects stored as a JSON array of JSON objects.
     *
     * @param reader builds an item from its JSON object
     * @param writer gives the JSON object of an item
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Codec<List<T>> objectList(Function<JSONObject, T> reader, Function<T, JSONObject> writer) {
        return text((Class<List<T>>) (Class) List.class,
                list -> {
                    final JSONArray array = new JSONArray();
                    list.forEach(item -> array.put(writer.apply(item)));
                    return array.toString();
                },
                s -> {
                    final List<T> list = new ArrayList<>();
                    final JSONArray array = new JSONArray(s);
                    for (int i = 0; i < array.length(); i++) {
                        list.add(reader.apply(array.getJSONObject(i)));
                    }
                    return list;
                });
    }

    private static List<String> toStrings(JSONArray array) {
        final List<String> list = new ArrayList<>(array.length());
        array.forEach(item -> list.add(String.valueOf(item)));
        return list;
    }

    private static <T> Codec<T> text(Class<T> type, Function<T, String> encoder, Function<String, T> decoder) {
        return new Codec<T>() {
            @Override
            public byte[] write(T value) {
                return value == null ? null : encoder.apply(value).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public T read(byte[] data) {
                return data == null ? null : decoder.apply(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            public T fromJson(Object value) {
                if (value == null || JSONObject.NULL.equals(value)) {
                    return null;
                }
                return type.isInstance(value) ? type.cast(value) : decoder.apply(value.toString());
            }
        };
    }
}
