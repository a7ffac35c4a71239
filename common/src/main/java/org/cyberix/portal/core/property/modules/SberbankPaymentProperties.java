package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;

/**
 * Метаданные оплаты через Сбербанк: the settings of the former payment module, under its new name.
 */
public final class SberbankPaymentProperties implements ModuleDefinition {

    /** Максимальное количество соединений со Сбербанком.*/
    public static final Property<Integer> SBERBANK_MAX_CONNECTIONS = PaymentProperties.SBERBANK_MAX_CONNECTIONS;

    /** Таймаут соединения со Сбербанком, мс.*/
    public static final Property<Integer> SBERBANK_CONNECTION_TIMEOUT = PaymentProperties.SBERBANK_CONNECTION_TIMEOUT;

    private SberbankPaymentProperties() {
        throw new UnsupportedOperationException();
    }
}
