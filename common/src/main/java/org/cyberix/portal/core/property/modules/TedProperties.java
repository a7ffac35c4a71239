/*
 * Holds the TED connection settings as static Property constants: a flag, the API address, the
 * timeout, the connection limit and the number of days a guest MAC address is kept (given 1). It
 * extends PoolableObjectProperties, so any members that class declares come along with these.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.PoolableObjectProperties;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные подключения к PMS отеля (TED).
 */
public final class TedProperties extends PoolableObjectProperties implements ModuleDefinition {

    /** Включена ли интеграция.*/
    public static final Property<Boolean> ENABLED = new Property<>("enabled", Codecs.BOOLEAN, false);

    /** Адрес API.*/
    public static final Property<String> API_URL = new Property<>("api.url", Codecs.STRING, null);

    /** Таймаут соединения, с.*/
    public static final Property<Integer> CONNECTION_TIMEOUT = new Property<>("connection.timeout", Codecs.INTEGER, 10);

    /** Максимальное количество соединений.*/
    public static final Property<Integer> MAX_TOTAL_CONNECTIONS = new Property<>("connections.max", Codecs.INTEGER, 20);

    /** Время хранения MAC-адреса гостя, дни.*/
    public static final Property<Integer> USER_MAC_STORAGE_TIME = new Property<>("user.mac.storage.days", Codecs.INTEGER, 1);

    /**
     * The throw keeps the class constant-only, even if the private constructor is reached through
     * reflection.
     */
    private TedProperties() {
        throw new UnsupportedOperationException();
    }
}
