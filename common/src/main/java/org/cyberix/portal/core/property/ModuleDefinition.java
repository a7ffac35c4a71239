package org.cyberix.portal.core.property;

/**
 * Marks a class whose public static Property fields define the settings of a {@link Module}.
 */
public interface ModuleDefinition {
}
