package org.cyberix.portal.core.property.values;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Позиция ссылки на пользовательское соглашение на странице входа. Its name is the lower-case
 * constant name, as stored and as the pages use it.
 */
public enum UserAgreementPosition {
    LEFT,
    CENTER,
    RIGHT;

    /** Names of all positions. */
    public static final List<String> ALL_POSITION = Stream.of(values()).map(UserAgreementPosition::getName)
            .collect(Collectors.toList());

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Position by name. An unknown name raises IllegalArgumentException. */
    public static UserAgreementPosition byName(String name) {
        return Stream.of(values()).filter(position -> position.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown user agreement position: " + name));
    }
}
