package org.cyberix.portal;

import java.util.Objects;
import java.util.jar.Attributes;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Класс отвечает за версию портала {@link #CURRENT}, предоставляет методы
 * {@link #getMajor()} {@link #getMinor()} {@link #getBuild()} для старшей, младшей
 * и номера сборки соответственно
 */
public final class ApplicationVersion {

    /**
     * Keeps only the leading "major.minor" and an optional "-build" and ignores any suffix, so
     * "2.5-13-SNAPSHOT" gives "2.5-13".
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+\\.\\d+(-\\d+)?).*");

    /**
     * Текущая версия портала
     */
    public static final ApplicationVersion CURRENT;

    static {
        // Null when the manifest has no Implementation-Version. This is typical when running from
        // unpacked classes rather than a jar, and then class initialization fails.
        final String versionAttribute = ApplicationVersion.class.getPackage().getImplementationVersion();
        Objects.requireNonNull(
                versionAttribute,
                "Unable to determine application version, because attribute \""
                        + Attributes.Name.IMPLEMENTATION_VERSION + "\" not found in manifest"
        );
        final Matcher matcher = VERSION_PATTERN.matcher(versionAttribute);
        if (!matcher.matches()) {
            throw new NullPointerException(
                    Attributes.Name.IMPLEMENTATION_VERSION + " attribute doesn't match the pattern " + VERSION_PATTERN.pattern()
            );
        }
        final String version = matcher.group(1);
        CURRENT = new ApplicationVersion(version);
    }

    private final int major;
    private final int minor;
    private final int build;

    private ApplicationVersion(final String version) {
        // Splits on dot or hyphen, so "2.5-13" gives 2, 5 and 13, and "2.5" gives 2 and 5 with
        // build 0.
        final String[] parts = version.split("[.-]");
        this.major = Integer.parseInt(parts[0]);
        this.minor = Integer.parseInt(parts[1]);
        this.build = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
    }

    /**
     * Получение старшего номера версии
     * @return - старший номер версии
     */
    public int getMajor() {
        return major;
    }

    /**
     * Получение младшего номера версии
     * @return - младший номер версии
     */
    public int getMinor() {
        return minor;
    }

    /**
     * Получение номера сборки версии
     * @return - номер сборки версии
     */
    public int getBuild() {
        return build;
    }

    @Override
    public String toString() {
        // Always prints the build, so a version read as "2.5" prints "2.5-0".
        return major + "." + minor + "-" + build;
    }
}
