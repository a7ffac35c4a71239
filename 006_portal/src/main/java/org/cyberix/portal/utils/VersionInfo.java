/*
 * Supplies the application version: the jar manifest's implementation version, else the
 * IMPLEMENTATION_VERSION environment variable, else 1.34.
 */
package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class VersionInfo {

    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";

    public static final String DEFAULT_VERSION = "1.34";

    /**
     * Resolved once per instance; a missing package or manifest entry falls through to the next
     * source.
     */
    private final String version = Optional
        .ofNullable(VersionInfo.class.getPackage())
        .map(Package::getImplementationVersion)
        .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION)).orElse(DEFAULT_VERSION));

    public String getVersion() {
        return version;
    }

}
