package org.cyberix.portal.core.resource;

import java.util.Locale;

/**
 * Поле сортировки ресурсов галереи.
 */
public enum ResourceSortField {
    NAME,
    TYPE,
    SIZE,
    CREATED;

    /** Field by name, case ignored. An unknown name raises IllegalArgumentException. */
    public static ResourceSortField fromString(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
