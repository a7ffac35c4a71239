/*
 * Declares the set of languages enabled on a portal, stored as a JSON array of language tags
 * through Codecs.LANGUAGE_SET; with nothing stored, getOrDefault gives Russian and English.
 */
package org.cyberix.portal.core.property.modules;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.Codecs;
import org.cyberix.portal.core.property.ModuleDefinition;
import org.cyberix.portal.core.property.Property;
import org.cyberix.portal.core.property.values.LanguageSet;

/**
 * Метаданные языков портала.
 */
public final class LangProperties implements ModuleDefinition {

    /** Языки, включенные на портале.*/
    public static final Property<LanguageSet> ENABLED_SET = new Property<>("enabled", Codecs.LANGUAGE_SET,
            LanguageSet.of(PortalLanguage.RUSSIAN, PortalLanguage.ENGLISH));

    /**
     * No instances: construction throws.
     */
    private LangProperties() {
        throw new UnsupportedOperationException();
    }
}
