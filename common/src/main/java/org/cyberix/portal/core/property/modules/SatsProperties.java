/*
 * Declares the SATS settings. The switch is off by default. The service address and NAS identity
 * have no default, so getOrDefault gives null for them until they are set. Connections are limited
 * to 300, with a 30000 ms timeout. Integers are trimmed before parsing, so a stored " 300 " still
 * reads as 300.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные авторизации SATS.
 */
public final class SatsProperties implements ModuleDefinition {

    /** Включена ли авторизация.*/
    public static final Property<Boolean> ENABLED = new Property<>("enabled", Codecs.BOOLEAN, false);

    /** Адрес сервиса.*/
    public static final Property<String> URL = new Property<>("url", Codecs.STRING, null);

    /** Максимальное количество соединений.*/
    public static final Property<Integer> MAX_CONNECTIONS = new Property<>("connections.max", Codecs.INTEGER, 300);

    /** Таймаут соединения, мс.*/
    public static final Property<Integer> CONNECTION_TIMEOUT = new Property<>("connection.timeout", Codecs.INTEGER, 30_000);

    /** Идентификатор NAS.*/
    public static final Property<String> NAS_ID = new Property<>("nas.id", Codecs.STRING, null);

    /** Секрет NAS.*/
    public static final Property<String> NAS_SECRET = new Property<>("nas.secret", Codecs.STRING, null);

    /**
     * No instances: construction throws.
     */
    private SatsProperties() {
        throw new UnsupportedOperationException();
    }
}
