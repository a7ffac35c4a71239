package org.cyberix.portal.core;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Условия показа тарифа (the predicate of a tariff link): hotel guests (PMS), SPAR and Smart app
 * users.
 */
public enum TariffConditions {
    hotel,
    spar,
    smart;

    /** Names offered in the tariff settings. */
    public static List<String> forGui() {
        return Stream.of(values()).map(Enum::name).collect(Collectors.toList());
    }
}
