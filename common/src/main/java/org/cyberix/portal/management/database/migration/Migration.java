package org.cyberix.portal.management.database.migration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the class-level major and minor version be read by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Migration {

    /**
     * Required database schema version major
     * Major and minor should be equal to version string, e.g.: version 2.0 - major: 2, minor 0
     */
    int major();

    /**
     * Required database schema version minor
     */
    int minor();

}
