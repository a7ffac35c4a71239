package org.cyberix.portal.app.condition;

import java.util.Optional;

import org.cyberix.portal.app.storage.TariffBundle;
import org.cyberix.portal.radius.RadiusParam;

/**
 * Общий предок для TariffCondition, проверяющих тариф на наличие признака платности
 */
public abstract class PaymentCondition implements TariffCondition {

    /**
     * Проверка на наличие цены в тарифе
     *
     * @param bundle - публикация
     * @return существует ли цена
     */
    protected boolean hasPrice(TariffBundle bundle) {
        // Only presence matters: a tariff counts as priced when it exists, has the
        // Cyberix-Tariff-Price parameter, and that parameter has a non-null value.
        return Optional.ofNullable(bundle.getTariff())
                .map(t -> t.getParam("Cyberix-Tariff-Price"))
                .map(RadiusParam::getValue)
                .isPresent();
    }
}
