/*
 * Holds three hyphenated name strings as static constants. Two share constant names with
 * ModelAttrs keys but not their values.
 */
package org.cyberix.portal.admin;

/**
 * Константы для радиуса
 */
public final class RadiusCons {
    public static final String OPERATOR_FAMILY = "Operator-Family";
    public static final String OPERATOR_NAME = "Operator-Name";
    public static final String CYBERIX_USER_TIMEZONE = "Cyberix-User-Timezone";

    private RadiusCons() {
        throw new UnsupportedOperationException();
    }

}
