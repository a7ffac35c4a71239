/*
 * Holds a tariff link whose code and display name are fixed at construction, while priority and
 * predicate may change later. Natural order is priority, then code; equals and hashCode compare
 * all four fields instead.
 */
package org.cyberix.portal.core;

import java.util.Comparator;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Тариф, привязанный к порталу: its code, the name shown to users, the place in the list (lower
 * priority first) and the condition of showing it.
 */
public class TariffLink implements Comparable<TariffLink> {

    /**
     * Lower priority sorts first and ties break on code: priorities 1, 0, 0 with codes "x", "b",
     * "a" sort as a, b, x. Links with the same priority and code compare as 0 even when name or
     * predicate differ.
     */
    private static final Comparator<TariffLink> ORDER = Comparator.comparingInt(TariffLink::getPriority)
            .thenComparing(TariffLink::getCode);

    private final String code;
    private final String displayName;
    /**
     * Zero until setPriority is called.
     */
    private int priority;
    @Nullable
    private String predicate;

    public TariffLink(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    public String getCode() {
        return code;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Name of a {@link TariffConditions} constant, or null for none. */
    @Nullable
    public String getPredicate() {
        return predicate;
    }

    public void setPredicate(@Nullable String predicate) {
        this.predicate = predicate;
    }

    @Override
    public int compareTo(@NotNull TariffLink o) {
        return ORDER.compare(this, o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TariffLink)) {
            return false;
        }
        final TariffLink other = (TariffLink) o;
        // Priority and predicate are mutable and take part here and in hashCode, so a link should
        // not be changed while it is a key of a hash-based collection.
        return priority == other.priority && code.equals(other.code)
                && Objects.equals(displayName, other.displayName) && Objects.equals(predicate, other.predicate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(code, displayName, priority, predicate);
    }

    @Override
    public String toString() {
        return "TariffLink{code=" + code + ", displayName=" + displayName + ", priority=" + priority
                + ", predicate=" + predicate + '}';
    }
}
