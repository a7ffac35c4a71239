package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные оплаты через Сбербанк (module "payment", renamed "sberbankPayment" in 1.27).
 */
public final class PaymentProperties implements ModuleDefinition {

    /** Максимальное количество соединений со Сбербанком.*/
    public static final Property<Integer> SBERBANK_MAX_CONNECTIONS = new Property<>("sberbank.connections.max",
            Codecs.INTEGER, 20);

    /** Таймаут соединения со Сбербанком, мс.*/
    public static final Property<Integer> SBERBANK_CONNECTION_TIMEOUT = new Property<>("sberbank.connection.timeout",
            Codecs.INTEGER, 30_000);

    private PaymentProperties() {
        throw new UnsupportedOperationException();
    }
}
