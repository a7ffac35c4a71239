/*
 * Declares the Sber ID login properties as static Property constants under the "sber.id." key
 * prefix. They cover an on/off switch, client credentials, the environment, a certificate
 * container and connection limits. The private throwing constructor keeps the class as a holder of
 * constants only.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.values.SberIdEnvironment;

/**
 * Набор свойств, необходимых для функционирования Sber ID
 */
public class SberIdProperties implements ModuleDefinition {
    /**
     * Sber ID login is disabled by default because the third argument is false.
     */
    public final static Property<Boolean> ENABLED = new Property<>(
            "sber.id.enabled",
            Codecs.BOOLEAN,
            false
    );
    public final static Property<String> CLIENT_ID = new Property<>(
            "sber.id.client.id",
            Codecs.STRING,
            null
    );
    /**
     * The environment is parsed into SberIdEnvironment through the enum codec and has no default
     * value.
     */
    public final static Property<SberIdEnvironment> ENVIRONMENT = new Property<>(
            "sber.id.environment",
            Codecs.ofEnum(SberIdEnvironment.class),
            null
    );
    public final static Property<String> SCOPES = new Property<>(
            "sber.id.scopes",
            Codecs.STRING,
            null
    );
    /**
     * Unlike the ESIA set, this module has a client secret string in addition to the certificate
     * container.
     */
    public final static Property<String> CLIENT_SECRET = new Property<>(
            "sber.id.client.secret",
            Codecs.STRING,
            null
    );

    /**
     * The container bytes pass through the IDENTITY codec, and its password and period are kept in
     * separate keys.
     */
    public final static Property<byte[]> CONTAINER_CERTIFICATE = new Property<>(
            "sber.id.container",
            Codecs.IDENTITY,
            null
    );
    public final static Property<String> CONTAINER_PASSWORD = new Property<>(
            "sber.id.container.password",
            Codecs.STRING,
            null
    );
    /**
     * The period defaults to an empty string rather than null.
     */
    public final static Property<String> CONTAINER_PERIOD = new Property<>(
            "sber.id.container.period",
            Codecs.STRING,
            ""
    );
    /**
     * These have the same defaults as ESIA, 10000 for the timeout and 20 for the pool size.
     */
    public final static Property<Integer> CONNECTION_TIMEOUT = new Property<>(
            "sber.id.connection.timeout",
            Codecs.INTEGER,
            10000
    );
    public final static Property<Integer> MAX_CONNECTIONS = new Property<>(
            "sber.id.connections.max",
            Codecs.INTEGER,
            20
    );

    /**
     * Construction always throws, so the fields are reached only statically.
     */
    private SberIdProperties() {
        throw new UnsupportedOperationException();
    }
}
