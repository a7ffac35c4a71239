package org.cyberix.portal.core;

import lombok.Value;
import org.cyberix.portal.core.property.Module;
import org.jetbrains.annotations.Nullable;

/**
 * Группа настроек: the row of property_groups that holds one module's values, either global
 * (no portal) or of one portal.
 */
@Value
public class PropertyGroup {
    int id;
    Module module;
    @Nullable
    Integer portalId;
}
