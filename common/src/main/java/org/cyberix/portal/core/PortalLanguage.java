package org.cyberix.portal.core;

import java.util.Locale;
import java.util.Map;

import org.cyberix.portal.core.util.EnumUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Языки портала. The tag is the stored form (messages, resources, polls) and the locale name of
 * the message bundles and page folders.
 */
public enum PortalLanguage {
    RUSSIAN("ru"),
    ENGLISH("en"),
    KAZAKH("kk"),
    CHINESE("zh"),
    FRENCH("fr"),
    GERMAN("de"),
    SPANISH("es"),
    ITALIAN("it"),
    PERSIAN("fa"),
    JAPANESE("ja"),
    MONGOLIAN("mn"),
    BURYAT("bua"),
    UZBEK("uz");

    /** Every language keyed by its tag, in declaration order. */
    public static final Map<String, PortalLanguage> ALL_BY_TAG = EnumUtils.collectToMap(values(), PortalLanguage::getTag);

    private final String tag;

    PortalLanguage(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public Locale toLocale() {
        return Locale.forLanguageTag(tag);
    }

    /**
     * An unknown tag raises IllegalArgumentException instead of returning null.
     */
    @NotNull
    public static PortalLanguage byTag(String tag) {
        final PortalLanguage language = ALL_BY_TAG.get(tag);
        if (language == null) {
            throw new IllegalArgumentException("Unknown language tag: " + tag);
        }
        return language;
    }

    @Override
    public String toString() {
        return tag;
    }
}
