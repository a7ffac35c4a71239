package org.cyberix.portal.tools;

import grpc.Attribute;

import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.cyberix.portal.object.MercuryAttribute;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for lists of Mercury attributes.
 */
public final class MercuryTools {

    /**
     * The first attribute of the name, or null when there is none (or no list).
     */
    @Nullable
    public static MercuryAttribute findAttribute(String name, @Nullable List<MercuryAttribute> attributes) {
        if (attributes == null) {
            return null;
        }
        return attributes.stream().filter(attr -> name.equals(attr.getName())).findFirst().orElse(null);
    }

    public static void removeAttribute(String name, List<MercuryAttribute> attributes) {
        attributes.removeIf(attr -> name.equals(attr.getName()));
    }

    /**
     * The value of the attribute read as seconds since the epoch, or null when it is absent or not
     * a positive number.
     */
    @Nullable
    public static Instant getInstantValue(String name, @Nullable List<MercuryAttribute> attributes) {
        MercuryAttribute attr = findAttribute(name, attributes);
        long seconds = attr != null ? NumberUtils.toLong(attr.getValue()) : 0;
        return seconds > 0 ? Instant.ofEpochSecond(seconds) : null;
    }

    public static List<Attribute> toProtoList(List<MercuryAttribute> attributes) {
        return attributes.stream()
                .map(attr -> Attribute.newBuilder()
                        .setName(attr.getName())
                        .setOp(StringUtils.defaultString(attr.getOper()))
                        .setValue(StringUtils.defaultString(attr.getValue()))
                        .build())
                .collect(Collectors.toList());
    }

    private MercuryTools() {
        throw new UnsupportedOperationException();
    }
}
