/*
 * Declares the PCRF connection settings. Host and port default to localhost and 8080. The connect,
 * read and write timeouts are Durations stored as whole seconds by TIME_SECONDS, each 10 seconds
 * by default. A fraction of a second is lost on write: 2.5 seconds is stored as "2". Pool limits
 * come from the base class.
 */
package org.cyberix.portal.core.property.modules;

import java.time.Duration;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.PoolableObjectProperties;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные подключения к PCRF.
 */
public final class PcrfProperties extends PoolableObjectProperties implements ModuleDefinition {

    /** Хост.*/
    public static final Property<String> HOST = new Property<>("host", Codecs.STRING, "localhost");

    /** Порт.*/
    public static final Property<Integer> PORT = new Property<>("port", Codecs.INTEGER, 8080);

    /** Таймаут соединения.*/
    public static final Property<Duration> CONNECTION_TIMEOUT = new Property<>("connection.timeout",
            Codecs.TIME_SECONDS, Duration.ofSeconds(10L));

    /** Таймаут чтения.*/
    public static final Property<Duration> READ_TIMEOUT = new Property<>("read.timeout",
            Codecs.TIME_SECONDS, Duration.ofSeconds(10L));

    /** Таймаут записи.*/
    public static final Property<Duration> WRITE_TIMEOUT = new Property<>("write.timeout",
            Codecs.TIME_SECONDS, Duration.ofSeconds(10L));

    /**
     * No instances: construction throws.
     */
    private PcrfProperties() {
        throw new UnsupportedOperationException();
    }
}
