package org.cyberix.portal.core.property.values;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Платёжный шлюз портала.
 */
public enum PaymentGateway {
    UNSELECTED,
    SBERBANK,
    ROSTELECOM;

    /** Gateway by constant name; empty for an unknown or null name. */
    public static Optional<PaymentGateway> findByName(String name) {
        return Stream.of(values()).filter(gateway -> gateway.name().equals(name)).findFirst();
    }
}
