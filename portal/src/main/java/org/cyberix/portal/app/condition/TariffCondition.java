package org.cyberix.portal.app.condition;

import org.cyberix.portal.app.storage.TariffBundle;

/**
 * Интерфейс условия для тарифов. В случае, если условие вернет TariffConditionResult.EXCLUDE, тариф не будет отображен,
 * в случае TariffConditionResult.SELECT не отобразятся все остальные тарифы, которые вернули NOTHING
 */
public interface TariffCondition {

    /**
     * Returns the effect of this condition on a single tariff. NOTHING leaves the decision to the
     * other conditions.
     */
    TariffConditionResult check(TariffBundle bundle);

    /**
     * Признак того, нужно ли выполнять проверку данным классом по результату проверки isEnabled.
     * В ином случае он будет проигнорирован.
     *
     * @param portalId id портала
     * @return true, если проверка должна учитываться, иначе false
     */
    boolean isEnabled(Integer portalId);
}
