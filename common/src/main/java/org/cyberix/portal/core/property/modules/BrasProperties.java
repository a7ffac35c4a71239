/*
 * Declares one setting, the BRAS switch, stored as the text "true" or "false" under the name
 * "enabled" and off when nothing is stored.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные работы с BRAS.
 */
public final class BrasProperties implements ModuleDefinition {

    /** Включена ли работа с BRAS.*/
    public static final Property<Boolean> ENABLED = new Property<>("enabled", Codecs.BOOLEAN, false);

    /**
     * No instances: construction throws.
     */
    private BrasProperties() {
        throw new UnsupportedOperationException();
    }
}
