/*
 * Declares the settings of the Alfa ID authorization module as static Property constants, each
 * pairing a storage key with a codec and a default value. Six of the ten default to null, so those
 * settings stay unset until configured. ENABLED defaults to false, CONTAINER_PERIOD to an empty
 * string, CONNECTION_TIMEOUT to 10_000 and MAX_CONNECTIONS to 20. The container certificate is
 * typed as a byte array, and the environment is decoded through an enum codec for
 * AlfaIdEnvironment.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.values.AlfaIdEnvironment;

/**
 * Метаданные для авторизации Alfa ID.
 */
public class AlfaIdProperties implements ModuleDefinition {


    /** Флаг включения авторизации Alfa ID.*/
    public static final Property<Boolean> ENABLED = new Property<>("alfa.id.enabled",
            Codecs.BOOLEAN, false);

    /** Client ID приложения.*/
    public static final Property<String> CLIENT_ID = new Property<>("alfa.id.client.id",
            Codecs.STRING, null);

    /** Окружение Alfa ID.*/
    public static final Property<AlfaIdEnvironment> ENVIRONMENT = new Property<>("alfa.id.environment",
            Codecs.ofEnum(AlfaIdEnvironment.class), null);

    /** Дополнительные аттрибуты.*/
    public static final Property<String> SCOPES = new Property<>("alfa.id.scopes",
            Codecs.STRING, null);

    /** Секрет приложения.*/
    public static final Property<String> CLIENT_SECRET = new Property<>("alfa.id.client.secret",
            Codecs.STRING, null);

    /** Сертификат контейнера.*/
    public static final Property<byte[]> CONTAINER_CERTIFICATE = new Property<>("alfa.id.container",
            Codecs.IDENTITY, null);

    /** Пароль для открытия контейнера.*/
    public static final Property<String> CONTAINER_PASSWORD = new Property<>("alfa.id.container.password",
            Codecs.STRING, null);

    /** Период контейнера.*/
    public static final Property<String> CONTAINER_PERIOD = new Property<>("alfa.id.container.period",
            Codecs.STRING, "");

    /** Таймаут соединения с ALFA ID.*/
    public static final Property<Integer> CONNECTION_TIMEOUT = new Property<>("alfa.id.connection.timeout",
            Codecs.INTEGER, 10_000);

    /** Максимальное количество соединений с ALFA ID.*/
    public static final Property<Integer> MAX_CONNECTIONS = new Property<>("alfa.id.connections.max",
            Codecs.INTEGER, 20);


    /**
     * Constants-only holder: the private constructor throws UnsupportedOperationException, so even
     * a reflective call to it fails instead of creating an instance.
     */
    private AlfaIdProperties() {
        throw new UnsupportedOperationException();
    }
}
