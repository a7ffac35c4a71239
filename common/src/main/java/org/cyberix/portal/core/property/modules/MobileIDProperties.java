/*
 * Declares the Mobile ID settings: an on/off switch that is off by default, the API address with
 * no default, and the connection limits. The timeout is a plain integer of seconds, not a
 * Duration, so a stored "10" reads back as the number 10.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные авторизации Mobile ID.
 */
public final class MobileIDProperties implements ModuleDefinition {

    /** Включена ли авторизация Mobile ID.*/
    public static final Property<Boolean> ENABLED = new Property<>("enabled", Codecs.BOOLEAN, false);

    /** Адрес API.*/
    public static final Property<String> API_URL = new Property<>("api.url", Codecs.STRING, null);

    /** Таймаут соединения, с.*/
    public static final Property<Integer> CONNECTION_TIMEOUT = new Property<>("connection.timeout", Codecs.INTEGER, 10);

    /** Максимальное количество соединений.*/
    public static final Property<Integer> MAX_TOTAL_CONNECTIONS = new Property<>("connections.max", Codecs.INTEGER, 20);

    /**
     * No instances: construction throws.
     */
    private MobileIDProperties() {
        throw new UnsupportedOperationException();
    }
}
