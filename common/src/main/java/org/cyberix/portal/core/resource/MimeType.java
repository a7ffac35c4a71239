package org.cyberix.portal.core.resource;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Тип содержимого "type/subtype", without parameters and in lower case. "*" as type or subtype
 * stands for any. In JSON it is written as its string value.
 */
public final class MimeType implements JSONString {

    private static final String WILDCARD = "*";

    private final String type;
    private final String subtype;

    public MimeType(@NotNull String type, @NotNull String subtype) {
        this.type = type.toLowerCase(Locale.ROOT);
        this.subtype = subtype.toLowerCase(Locale.ROOT);
    }

    /**
     * Parses "type/subtype", ignoring parameters such as "; charset=UTF-8". A value without '/'
     * raises IllegalArgumentException.
     */
    @NotNull
    public static MimeType parse(@NotNull String value) {
        final String essence = value.split(";", 2)[0].trim();
        final int slash = essence.indexOf('/');
        if (slash <= 0 || slash == essence.length() - 1) {
            throw new IllegalArgumentException("Invalid MIME type: " + value);
        }
        return new MimeType(essence.substring(0, slash), essence.substring(slash + 1));
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    /** "type/subtype". */
    public String getValue() {
        return type + "/" + subtype;
    }

    /**
     * True when the other type matches this one, a wildcard part of this one matching any value:
     * "image/*" includes "image/png".
     */
    public boolean includes(@NotNull MimeType other) {
        return (WILDCARD.equals(type) || type.equals(other.type))
                && (WILDCARD.equals(subtype) || subtype.equals(other.subtype));
    }

    @Override
    public String toJSONString() {
        return JSONObject.quote(getValue());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MimeType
                && type.equals(((MimeType) o).type) && subtype.equals(((MimeType) o).subtype);
    }

    @Override
    public int hashCode() {
        return getValue().hashCode();
    }

    @Override
    public String toString() {
        return getValue();
    }
}
