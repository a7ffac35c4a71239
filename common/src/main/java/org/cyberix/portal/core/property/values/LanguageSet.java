/*
 * Wraps a set of portal languages in an immutable AbstractSet. Every factory copies its input into
 * a fresh EnumSet, so duplicates collapse and iteration follows the declaration order of
 * PortalLanguage, whatever the input order. AbstractSet builds contains, equals and hashCode on
 * the iterator and size given here, so a LanguageSet compares equal to any set with the same
 * languages.
 */
package org.cyberix.portal.core.property.values;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.cyberix.portal.core.PortalLanguage;
import org.jetbrains.annotations.NotNull;

/**
 * Неизменяемый набор языков портала, iterated in the declaration order of PortalLanguage.
 */
public final class LanguageSet extends AbstractSet<PortalLanguage> {

    /** Все языки. */
    public static final LanguageSet UNIVERSE = new LanguageSet(EnumSet.allOf(PortalLanguage.class));

    /**
     * Unmodifiable view of an EnumSet that only this class holds, so the contents cannot change
     * after construction.
     */
    private final Set<PortalLanguage> languages;

    private LanguageSet(Set<PortalLanguage> languages) {
        this.languages = Collections.unmodifiableSet(languages);
    }

    /**
     * Passing the same language twice gives a set of size 1.
     */
    public static LanguageSet of(PortalLanguage... languages) {
        return of(Arrays.asList(languages));
    }

    public static LanguageSet of(Collection<PortalLanguage> languages) {
        final EnumSet<PortalLanguage> set = EnumSet.noneOf(PortalLanguage.class);
        // EnumSet rejects null elements, so a null in the input throws NullPointerException.
        set.addAll(languages);
        return new LanguageSet(set);
    }

    /**
     * Set of the languages with the given tags. An unknown tag raises IllegalArgumentException.
     */
    public static LanguageSet ofTags(Collection<String> tags) {
        // Tags are resolved one by one through PortalLanguage.byTag before the set is built, so
        // one bad tag fails the whole call.
        return of(tags.stream().map(PortalLanguage::byTag).collect(Collectors.toList()));
    }

    public List<String> getTags() {
        // Returns a new list, in declaration order, each time it is called.
        return languages.stream().map(PortalLanguage::getTag).collect(Collectors.toList());
    }

    @NotNull
    @Override
    public Iterator<PortalLanguage> iterator() {
        // The iterator comes from the unmodifiable view, so remove throws
        // UnsupportedOperationException.
        return languages.iterator();
    }

    @Override
    public int size() {
        return languages.size();
    }
}
