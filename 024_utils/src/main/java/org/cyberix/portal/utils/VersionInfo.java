package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Получение версии сервиса
 */
@Component
public class VersionInfo {

    /**
     * Публичные константы
     */
    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
    /**
     * Used only when neither the manifest Implementation-Version nor the IMPLEMENTATION_VERSION
     * variable is set; it is not updated by the build.
     */
    public static final String DEFAULT_VERSION = "1.33";

    /**
     * Версия
     */
    private final String version;

    /**
     * Конструктор
     */
    public VersionInfo() {
        // читаю версию из MANIFEST
        var version = Optional.ofNullable(VersionInfo.class.getPackage())
                .map(Package::getImplementationVersion);

        // если недоступен
        this.version = version

                // получаю из переменной окружения
                .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION))

                        // или из дефолтной
                        .orElse(DEFAULT_VERSION));
    }

    /**
     * Получение версии
     * @return версия сервиса
     */
    public String getVersion() {
        // Resolved once in the constructor, so later environment changes are ignored; never null
        // because of the constant fallback.
        return version;
    }
}
