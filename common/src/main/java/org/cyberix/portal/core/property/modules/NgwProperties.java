/*
 * Declares the notification gateway address, which defaults to localhost:8080, and a switch for
 * sending SMS by gateway templates that is off by default. Booleans are stored as the text "true"
 * or "false".
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные подключения к шлюзу уведомлений.
 */
public final class NgwProperties implements ModuleDefinition {

    /** Хост.*/
    public static final Property<String> HOST = new Property<>("host", Codecs.STRING, "localhost");

    /** Порт.*/
    public static final Property<Integer> PORT = new Property<>("port", Codecs.INTEGER, 8080);

    /** Отправлять SMS по шаблонам шлюза.*/
    public static final Property<Boolean> TEMPLATED_SMS_SENDING = new Property<>("sms.templated", Codecs.BOOLEAN, false);

    /**
     * No instances: construction throws.
     */
    private NgwProperties() {
        throw new UnsupportedOperationException();
    }
}
