/*
 * Adds a tariff when hasPrice finds no price value and otherwise returns NOTHING; it is active for
 * every portal.
 */
package org.cyberix.portal.app.condition;

import org.cyberix.portal.app.storage.TariffBundle;
import org.springframework.stereotype.Component;

/**
 * TariffCondition для добавления бесплатных тарифов
 */
@Component
public class PaymentFreeCondition extends PaymentCondition {

    /**
     * {@inheritDoc}
     */
    @Override
    public TariffConditionResult check(TariffBundle bundle) {
        // hasPrice is also false when the bundle has no tariff, so such a bundle is added as free.
        if (!hasPrice(bundle)) {
            return TariffConditionResult.ADD;
        }
        return TariffConditionResult.NOTHING;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isEnabled(Integer portalId) {
        return true;
    }
}
