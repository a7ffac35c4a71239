package org.cyberix.portal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Область видимости: a node of the domain tree. The stored value lists the domain parts from the
 * root down, separated by '/', so the domain "wifi.example.com" is stored as "com/example/wifi".
 * The root scope is the empty string and includes every other scope.
 */
public final class AccessScope {

    /** Корень дерева доменов. */
    public static final AccessScope ROOT = new AccessScope("");

    private static final String SEPARATOR = "/";

    private final String value;

    public AccessScope(@NotNull String value) {
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Builds the scope of a domain name written leaf first, as NBI writes it. Case is ignored.
     */
    @NotNull
    public static AccessScope fromDomainString(String domain) {
        if (StringUtils.isEmpty(domain)) {
            return ROOT;
        }
        final List<String> parts = Arrays.asList(domain.toLowerCase(Locale.ROOT).split("\\."));
        Collections.reverse(parts);
        return new AccessScope(String.join(SEPARATOR, parts));
    }

    /**
     * The domain name of this scope, leaf first: "com/example/wifi" gives "wifi.example.com".
     */
    @NotNull
    public String toDomainString() {
        if (value.isEmpty()) {
            return "";
        }
        final List<String> parts = new ArrayList<>(Arrays.asList(value.split(SEPARATOR)));
        Collections.reverse(parts);
        return String.join(".", parts);
    }

    /** Stored form. */
    public String value() {
        return value;
    }

    /**
     * True when the other scope is this one or lies below it.
     */
    public boolean includes(@NotNull AccessScope other) {
        return value.isEmpty() || other.value.equals(value) || other.value.startsWith(value + SEPARATOR);
    }

    /**
     * True when this scope is the other one or lies below it.
     */
    public boolean coveredBy(@NotNull AccessScope other) {
        return other.includes(this);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AccessScope && value.equals(((AccessScope) o).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
