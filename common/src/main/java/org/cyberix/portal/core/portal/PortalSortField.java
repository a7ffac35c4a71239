package org.cyberix.portal.core.portal;

import java.util.Locale;

/**
 * Поле сортировки порталов.
 */
public enum PortalSortField {
    NAME,
    SCOPE;

    /** Field by name, case ignored. An unknown name raises IllegalArgumentException. */
    public static PortalSortField fromString(String name) {
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
