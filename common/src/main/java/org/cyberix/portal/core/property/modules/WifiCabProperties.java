/*
 * Holds the protocol, host and port of the Wi-Fi cabinet as static Property constants, given the
 * values http, localhost and 8080.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные подключения к личному кабинету Wi-Fi.
 */
public final class WifiCabProperties implements ModuleDefinition {

    /** Протокол.*/
    public static final Property<String> PROTOCOL = new Property<>("protocol", Codecs.STRING, "http");

    /** Хост.*/
    public static final Property<String> HOST = new Property<>("host", Codecs.STRING, "localhost");

    /** Порт.*/
    public static final Property<Integer> PORT = new Property<>("port", Codecs.INTEGER, 8080);

    /**
     * Throws so no instance of this constant holder is ever created, reflection included.
     */
    private WifiCabProperties() {
        throw new UnsupportedOperationException();
    }
}
