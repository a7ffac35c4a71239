/*
 * Holds the name of Spring's default profile as a constant; the class cannot be instantiated.
 */
package org.cyberix.portal.tools;

public class ProfileTools {

    public static final String DEFAULT_SPRING_PROFILE = "default";

    private ProfileTools() {
    }
}
