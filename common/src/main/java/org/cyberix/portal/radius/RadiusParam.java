/*
 * An immutable name and value of a RADIUS attribute.
 */
package org.cyberix.portal.radius;

import java.io.Serializable;

/**
 * RADIUS-атрибут тарифа: имя и значение.
 */
public class RadiusParam implements Serializable {

    private final String name;

    private final String value;

    public RadiusParam(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints as name=value, so a and b give a=b, and a null part prints as null.
        return name + "=" + value;
    }
}
