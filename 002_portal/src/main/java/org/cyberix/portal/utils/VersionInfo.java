package org.cyberix.portal.utils;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class VersionInfo {
    public static final String DOCKER_VERSION = "IMPLEMENTATION_VERSION";
    public static final String DEFAULT_VERSION = "1.26";
    /**
     * Resolved once per instance. The jar manifest comes first (absent when not run from a
     * packaged jar), then the environment variable, then the default.
     */
    private final String version =
            Optional.ofNullable(VersionInfo.class.getPackage())
                    .map(Package::getImplementationVersion)
                    .orElseGet(() -> Optional.ofNullable(System.getenv(DOCKER_VERSION))
                            .orElse(DEFAULT_VERSION));

    /**
     * Returns the implementation version from the package manifest, or, if absent, the one set via
     * the DOCKER_VERSION env variable, or the default version.
     *
     * @return version
     */
    public String getVersion() {
        return version;
    }
}
