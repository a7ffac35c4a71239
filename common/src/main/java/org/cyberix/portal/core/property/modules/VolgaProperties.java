/*
 * Holds the three Volga settings (API address, numeric client id and key) as static Property
 * constants read through the STRING and INTEGER codecs.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные подключения к рекламной платформе Volga.
 */
public final class VolgaProperties implements ModuleDefinition {

    /** Адрес API.*/
    public static final Property<String> URL = new Property<>("url", Codecs.STRING, "");

    /** Идентификатор клиента API.*/
    public static final Property<Integer> API_ID = new Property<>("api.id", Codecs.INTEGER, 0);

    /** Ключ API.*/
    public static final Property<String> API_KEY = new Property<>("api.key", Codecs.STRING, "");

    /**
     * Throws so this constant holder is never instantiated, even through reflection.
     */
    private VolgaProperties() {
        throw new UnsupportedOperationException();
    }
}
