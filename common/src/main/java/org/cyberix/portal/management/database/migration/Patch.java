package org.cyberix.portal.management.database.migration;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets patch methods and their version and description be found by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Patch {

    /** Patch version. */
    int version();

    /** A short description of what this patch includes. */
    String description();
}
