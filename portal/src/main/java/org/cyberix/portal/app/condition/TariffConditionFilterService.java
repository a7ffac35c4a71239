package org.cyberix.portal.app.condition;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Сервис для возврата списка {@link TariffCondition}
 */
@Service
public class TariffConditionFilterService {

    private final List<TariffCondition> tariffConditions;

    /**
     * Создает {@link TariffConditionFilterService}
     *
     * @param tariffConditions список Условий тарифных планов
     */
    @Autowired
    public TariffConditionFilterService(List<TariffCondition> tariffConditions) {
        // Spring injects every TariffCondition bean, so a new @Component implementation takes part
        // without changes here.
        this.tariffConditions = tariffConditions;
    }

    /**
     * Возвращает список активных Условий тарифных планов для портала
     *
     * @param portalId идентифиактор портала
     * @return список активных {@link TariffCondition}
     */
    public List<TariffCondition> getEnabledTariffConditions(Integer portalId) {
        // isEnabled runs on every call, so property-backed conditions query settings each time. An
        // empty list gives an empty result.
        return tariffConditions.stream()
                .filter(t -> t.isEnabled(portalId))
                .collect(Collectors.toList());
    }
}
