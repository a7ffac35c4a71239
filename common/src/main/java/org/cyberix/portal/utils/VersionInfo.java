package org.cyberix.portal.utils;

import static java.util.Optional.ofNullable;

import org.springframework.stereotype.Component;

/**
 * Класс для хранение версии приложения
 */
@Component
public class VersionInfo {

    /**
     * Параметр для поиска переменной окружения, содержащей версию (Docker)
     */
    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";

    /**
     * Версия по умолчанию
     */
    public static final String DEFAULT_VERSION = "1.36";

    /**
     * Версия приложения
     */
    private final String version =
            ofNullable(VersionInfo.class.getPackage())
                    .map(Package::getImplementationVersion)
                    .orElseGet(() -> ofNullable(System.getenv(DOCKER_VERSION))
                            .orElse(DEFAULT_VERSION));

    /**
     * Resolved once at construction and never null: the package manifest version first, then the
     * IMPLEMENTATION_VERSION environment variable, then DEFAULT_VERSION when both are absent.
     */
    public String getVersion() {
        return version;
    }
}
