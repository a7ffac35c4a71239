package org.cyberix.portal.core.property.values;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.Nullable;

/**
 * Параметр рекламной платформы, stored under its name in the advert module's platform parameters.
 */
public final class AdvertParameter {

    private final String name;
    private final String displayName;
    private final Type type;

    /**
     * @param name        имя параметра
     * @param displayName ключ сообщения с названием параметра
     * @param type        тип значения
     */
    public AdvertParameter(String name, String displayName, Type type) {
        this.name = name;
        this.displayName = displayName;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Type getType() {
        return type;
    }

    /** Тип значения параметра. */
    public enum Type {
        TEXT,
        /** Absolute http(s) URL. */
        URL;

        /** Value stored for the text a form sends: the text without surrounding blanks. */
        public Object convert(String value) {
            return value.trim();
        }

        /** Message key of the error in a value, or null when it is valid. */
        @Nullable
        String check(Object value) {
            final String text = value == null ? "" : value.toString();
            if (text.isEmpty()) {
                return "vpadvertmanage.param.required";
            }
            if (this == URL) {
                try {
                    final URI uri = new URI(text);
                    if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())
                            || uri.getHost() == null) {
                        return "vpadvertmanage.param.url.invalid";
                    }
                } catch (URISyntaxException e) {
                    return "vpadvertmanage.param.url.invalid";
                }
            }
            return null;
        }
    }
}
