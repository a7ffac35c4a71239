package org.cyberix.portal.database;

import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Версия схемы базы данных. A version is either "major.minor.patch" of the migrations of
 * org.cyberix.portal.management.database.migration, or a legacy version: the single number the
 * legacy migrations count with (for example 4201). Legacy versions come before all others; the
 * stored form of a legacy version is its number, of the others "1.18.0".
 */
public class DatabaseVersion implements Comparable<DatabaseVersion> {

    /**
     * The version the last legacy migration leaves behind; the migrations go on from it.
     */
    public static final DatabaseVersion LEGACY = new DatabaseVersion(4201);

    private static final Comparator<DatabaseVersion> ORDER = Comparator.comparingInt(DatabaseVersion::getMajor)
            .thenComparingInt(DatabaseVersion::getMinor)
            .thenComparingInt(DatabaseVersion::getPatch);

    private final int major;
    private final int minor;
    private final int patch;
    @Nullable
    private String description;

    /**
     * A legacy version. It is kept as 0.0.value, which orders it before every other version.
     */
    public DatabaseVersion(int legacyValue) {
        this(0, 0, legacyValue);
    }

    public DatabaseVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Reads the stored form: "1.18.0", or a legacy number such as "4201".
     */
    @NotNull
    public static DatabaseVersion parse(@NotNull String value) {
        final String[] parts = value.trim().split("\\.");
        if (parts.length == 1) {
            return new DatabaseVersion(Integer.parseInt(parts[0]));
        }
        if (parts.length != 3) {
            throw new IllegalArgumentException("Invalid database version: " + value);
        }
        return new DatabaseVersion(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
    }

    public boolean isLegacy() {
        return major == 0 && minor == 0;
    }

    /**
     * The number of a legacy version.
     */
    public int value() {
        if (!isLegacy()) {
            throw new IllegalStateException("Version " + this + " is not legacy");
        }
        return patch;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    public boolean isBefore(@NotNull DatabaseVersion other) {
        return compareTo(other) < 0;
    }

    public boolean isAfter(@NotNull DatabaseVersion other) {
        return compareTo(other) > 0;
    }

    @Override
    public int compareTo(@NotNull DatabaseVersion other) {
        return ORDER.compare(this, other);
    }

    /**
     * Versions are equal when their numbers are; the description does not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DatabaseVersion)) {
            return false;
        }
        final DatabaseVersion other = (DatabaseVersion) o;
        return major == other.major && minor == other.minor && patch == other.patch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(major, minor, patch);
    }

    /**
     * The stored form.
     */
    @Override
    public String toString() {
        return isLegacy() ? String.valueOf(patch) : major + "." + minor + "." + patch;
    }
}
