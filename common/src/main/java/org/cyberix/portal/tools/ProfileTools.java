/*
 * Holds the name of Spring's default profile as a shared constant.
 */
package org.cyberix.portal.tools;

public final class ProfileTools {

  public static final String DEFAULT_SPRING_PROFILE = "default";

  private ProfileTools() {}
}
