/*
 * Declares the configuration properties for ESIA login as public static Property constants, each
 * pairing a dotted key with a codec and a third constructor argument used as its default. The
 * class is a holder for these constants and cannot be instantiated.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.values.EsiaEnvironment;

/**
 * Набор свойств, необходимых для функционирования Esia
 */
public final class EsiaProperties implements ModuleDefinition {

    /**
     * Login through ESIA stays off unless this key is set, because the third argument is false.
     */
    public final static Property<Boolean> ENABLED = new Property<>(
            "esia.enabled",
            Codecs.BOOLEAN,
            false
    );
    /**
     * The environment is decoded into an EsiaEnvironment constant by an enum codec, and it has no
     * default here.
     */
    public final static Property<EsiaEnvironment> ENVIRONMENT = new Property<>(
            "esia.environment",
            Codecs.ofEnum(EsiaEnvironment.class),
            null
    );
    public final static Property<String> CLIENT_ID = new Property<>(
            "esia.client.id",
            Codecs.STRING,
            null
    );
    public final static Property<String> SCOPES = new Property<>(
            "esia.scopes",
            Codecs.STRING,
            null
    );
    /**
     * The key container is kept as raw bytes through the IDENTITY codec, unlike the string and
     * number properties around it.
     */
    public final static Property<byte[]> KEY_CONTAINER = new Property<>(
            "esia.key.container",
            Codecs.IDENTITY,
            null
    );
    public final static Property<String> KEY_PASSWORD = new Property<>(
            "esia.key.password",
            Codecs.STRING,
            null
    );
    /**
     * Unlike the other string properties, this one has an empty string rather than null as its
     * third argument.
     */
    public final static Property<String> CONTAINER_PERIOD = new Property<>(
            "esia.container.period",
            Codecs.STRING,
            ""
    );
    /**
     * Timeout and pool size have numeric defaults of 10000 and 20, so they work even when unset.
     */
    public final static Property<Integer> CONNECTION_TIMEOUT = new Property<>(
            "esia.connection.timeout",
            Codecs.INTEGER,
            10000
    );
    public final static Property<Integer> MAX_CONNECTIONS = new Property<>(
            "esia.connections.max",
            Codecs.INTEGER,
            20
    );
    /**
     * Certificate validation is kept unless this flag is set to true.
     */
    public final static Property<Boolean> SKIP_CERTIFICATE_VALIDATION = new Property<>(
            "esia.skip.certificate.validation",
            Codecs.BOOLEAN,
            false
    );

    /**
     * Throwing here stops even reflective creation, so the class is reached only through its
     * static fields.
     */
    private EsiaProperties() {
        throw new UnsupportedOperationException();
    }

}
