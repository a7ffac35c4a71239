/*
 * Exposes one shared instance, CURRENT, whose toString returns the version string VersionInfo
 * resolves when this class is initialised.
 */
package org.cyberix.portal;

import org.cyberix.portal.utils.VersionInfo;

/**
 * Класс, инкапсулирующий хранение версии
 */
public final class ApplicationVersion {

    public static final ApplicationVersion CURRENT = new ApplicationVersion();

    private final String version;

    private ApplicationVersion() {
        // The VersionInfo is created with new, not taken from Spring, so its own field initialiser
        // supplies the string.
        this.version = new VersionInfo().getVersion();
    }

    @Override
    public String toString() {
        return version;
    }
}
