package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Класс, возвращающий версию приложения.
 */
@Component
public class VersionInfo {
    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
    public static final String DEFAULT_VERSION = "1.35";

    /**
     * Resolved once per instance. The environment variable is read only when the package or its
     * manifest version is null, so changing it afterwards has no effect.
     */
    private final String version = Optional.ofNullable(VersionInfo.class.getPackage())
            .map(Package::getImplementationVersion)
            .orElseGet(() -> Optional.ofNullable(
                        System.getenv(DOCKER_VERSION))
                    .orElse(DEFAULT_VERSION));

    /**
     * Получение версии приложения:
     * 1. Если версия указана в манифесте пакета (MANIFEST.MF), используется она,
     * 2. Иначе версия получается из переменной окружения IMPLEMENTATION_VERSION,
     * 3. Иначе используется значение по умолчанию.
     */
    public String getVersion() {
        return version;
    }
}
