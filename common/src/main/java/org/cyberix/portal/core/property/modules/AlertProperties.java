/*
 * Declares the alert settings as shared Property constants, each pairing a stored name with a
 * codec and the default that Values.getOrDefault falls back to. Destinations are stored as a JSON
 * array of objects written and read by AlertDestination, and default to an empty list. The repeat
 * period is stored as whole seconds, so the ten-minute default is written as "600".
 */
package org.cyberix.portal.core.property.modules;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.values.AlertDestination;

/**
 * Метаданные оповещений о сбоях.
 */
public final class AlertProperties implements ModuleDefinition {

    /** Адресаты оповещений.*/
    public static final Property<List<AlertDestination>> DESTINATIONS = new Property<>("destinations",
            Codecs.objectList(AlertDestination::fromJson, AlertDestination::toJson), Collections.emptyList());

    /** Отправлять ли оповещения по SMS.*/
    public static final Property<Boolean> SEND_SMS = new Property<>("sms.send", Codecs.BOOLEAN, false);

    /** Отправлять ли оповещения по почте.*/
    public static final Property<Boolean> SEND_EMAIL = new Property<>("email.send", Codecs.BOOLEAN, false);

    /** Тема письма.*/
    public static final Property<String> EMAIL_SUBJECT = new Property<>("email.subject", Codecs.STRING, "");

    /** Текст письма.*/
    public static final Property<String> EMAIL_BODY = new Property<>("email.body", Codecs.STRING, "");

    /** Минимальный период повтора одного оповещения.*/
    public static final Property<Duration> MIN_REPEAT_PERIOD = new Property<>("repeat.period.min", Codecs.TIME_SECONDS,
            Duration.ofMinutes(10L));

    /**
     * Private, so the class serves only as a holder of constants.
     */
    private AlertProperties() {
        // Throwing also stops construction through reflection.
        throw new UnsupportedOperationException();
    }
}
