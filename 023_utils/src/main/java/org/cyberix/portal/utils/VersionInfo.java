/*
 * Supplies the module version, read from the package manifest, else the IMPLEMENTATION_VERSION
 * environment variable, else the default.
 */
package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Класс получения версии модуля.
 */
@Component
public class VersionInfo {

    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
    public static final String DEFAULT_VERSION = "1.29";

    /**
     * Evaluated once per instance; a null package or manifest version falls through to the
     * fallbacks.
     */
    private final String version = Optional.ofNullable(VersionInfo.class.getPackage())
            .map(Package::getImplementationVersion)
            .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION)).orElse(DEFAULT_VERSION));

    public String getVersion() {
        return version;
    }
}
