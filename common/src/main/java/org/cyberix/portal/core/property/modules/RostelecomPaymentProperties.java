/*
 * Declares the properties for payment through Rostelecom as static Property constants: two
 * endpoint URLs, connection limits, a source system id and a key container with its password and
 * period. It also extends PoolableObjectProperties. The constructor throws, so the class serves
 * only as a holder of constants.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.PoolableObjectProperties;
import org.cyberix.portal.core.property.Property;

/**
 * Набор свойств, необходимых для функционирования оплаты через Ростелеком
 */
public final class RostelecomPaymentProperties extends PoolableObjectProperties implements ModuleDefinition {

    /**
     * The two URLs have null as the third argument, so no address is assumed when they are unset.
     */
    public final static Property<String> ROSTELECOM_USER_URL = new Property<>(
            "rostelecom.user.url",
            Codecs.STRING,
            null
    );

    public final static Property<String> ROSTELECOM_BASE_M2M_URL = new Property<>(
            "rostelecom.base.m2m.url",
            Codecs.STRING,
            null
    );

    /**
     * The pool size of 100 and the timeout of 30000 are set higher than the 20 and 10000 used by
     * the ESIA and Sber ID modules.
     */
    public final static Property<Integer> ROSTELECOM_MAX_M2M_CONNECTION = new Property<>(
            "rostelecom.connections.max",
            Codecs.INTEGER,
            100
    );
    public final static Property<Integer> ROSTELECOM_CONNECTION_TIMEOUT = new Property<>(
            "rostelecom.connection.timeout",
            Codecs.INTEGER,
            30000
    );
    public final static Property<String> ROSTELECOM_SRC_SYSTEM_ID = new Property<>(
            "rostelecom.src.system.id",
            Codecs.STRING,
            null
    );
    /**
     * The container is carried as raw bytes through the IDENTITY codec, and the key name has no
     * ".certificate" suffix.
     */
    public final static Property<byte[]> ROSTELECOM_CONTAINER_CERTIFICATE = new Property<>(
            "rostelecom.container",
            Codecs.IDENTITY,
            null
    );
    public final static Property<String> ROSTELECOM_CONTAINER_PASSWORD = new Property<>(
            "rostelecom.container.password",
            Codecs.STRING,
            null
    );
    /**
     * The period defaults to an empty string, not null, matching the container period keys of the
     * other modules.
     */
    public final static Property<String> ROSTELECOM_CONTAINER_PERIOD = new Property<>(
            "rostelecom.container.period",
            Codecs.STRING,
            ""
    );

    /**
     * Throws on any construction, so callers use the static fields directly.
     */
    private RostelecomPaymentProperties() {
        throw new UnsupportedOperationException();
    }
}
