/*
 * Declares the host and port of the Mercury connection, which default to localhost and 50051. By
 * extending PoolableObjectProperties it also exposes the inherited POOL_SIZE and MAX_WAIT
 * constants.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.PoolableObjectProperties;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные подключения к Mercury.
 */
public final class MercuryProperties extends PoolableObjectProperties implements ModuleDefinition {

    /** Хост Mercury.*/
    public static final Property<String> HOST = new Property<>("host", Codecs.STRING, "localhost");

    /** Порт Mercury.*/
    public static final Property<Integer> PORT = new Property<>("port", Codecs.INTEGER, 50051);

    /**
     * No instances: construction throws.
     */
    private MercuryProperties() {
        throw new UnsupportedOperationException();
    }
}
