/*
 * Declares the NBI connection settings. Protocol, host, port and path default to http, localhost,
 * 8080 and /nbi. Login and password default to empty strings rather than null, so getOrDefault
 * gives a non-null string for each. Pool limits come from the PoolableObjectProperties base.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.PoolableObjectProperties;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные подключения к NBI.
 */
public final class NbiProperties extends PoolableObjectProperties implements ModuleDefinition {

    /** Протокол.*/
    public static final Property<String> PROTOCOL = new Property<>("protocol", Codecs.STRING, "http");

    /** Хост.*/
    public static final Property<String> HOST = new Property<>("host", Codecs.STRING, "localhost");

    /** Порт.*/
    public static final Property<Integer> PORT = new Property<>("port", Codecs.INTEGER, 8080);

    /** Путь сервиса.*/
    public static final Property<String> PATH = new Property<>("path", Codecs.STRING, "/nbi");

    /** Логин.*/
    public static final Property<String> LOGIN = new Property<>("login", Codecs.STRING, "");

    /** Пароль.*/
    public static final Property<String> PASSWORD = new Property<>("password", Codecs.STRING, "");

    /**
     * No instances: construction throws.
     */
    private NbiProperties() {
        throw new UnsupportedOperationException();
    }
}
