/*
 * Checks the module registry and the Values containers: lookup by stored name, falling back to
 * defaults, loading from JSON through the codecs, merging, and rejecting properties that belong to
 * another module.
 */
package org.cyberix.portal.core.property;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.modules.NbiProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ValuesTest {

    @Test
    void everyModuleRegistersItsProperties() {
        assertSame(Module.SBER_ID, Module.BY_STORED_NAME.get("sberId"));
        // The shared pool size property is found in the NBI module under pool.size.max.
        assertSame(PoolableObjectProperties.POOL_SIZE, Module.NBI.getPropertyDefinition("pool.size.max"));
        // There is one entry per module, so no two modules share a stored name.
        assertEquals(Module.values().length, Module.BY_STORED_NAME.size());
    }

    @Test
    void unsetValuesFallBackToTheDefault() {
        Values.Mutable values = Values.create(Module.LANGUAGES).toMutable();
        // getOrDefault returns the default set of Russian and English without storing it; only
        // setDefaultValue puts the default into the container.
        assertEquals(LanguageSet.of(PortalLanguage.RUSSIAN, PortalLanguage.ENGLISH), values.getOrDefault(LangProperties.ENABLED_SET));
        assertFalse(values.containsProperty(LangProperties.ENABLED_SET));

        values.setDefaultValue(LangProperties.ENABLED_SET);
        assertTrue(values.containsProperty(LangProperties.ENABLED_SET));

        Values nbi = Values.create(Module.NBI);
        assertEquals(10, nbi.getOrDefault(NbiProperties.POOL_SIZE));
        assertEquals("http", nbi.getOrDefault(NbiProperties.PROTOCOL));
    }

    @Test
    void jsonValuesAreLoadedThroughTheCodecsAndMerged() {
        // The JSON holds a Duration object, a number and a string. Loading converts each of them
        // for its property, so "left" becomes the enum constant whose getName is left.
        JSONObject json = new JSONObject()
                .put(ConfigProperties.CALL_TIMEOUT.getName(), Duration.ofSeconds(45))
                .put(ConfigProperties.SMS_BAN_TIME.getName(), 60)
                .put(ConfigProperties.USER_AGREEMENT_POSITION.getName(), "left");
        Values posted = Values.load(Module.VP_CONFIG, json);

        // Merging the posted values onto a fresh container keeps each posted value.
        Values merged = Values.create(Module.VP_CONFIG).toMutable().merge(posted);

        assertEquals(Duration.ofSeconds(45), merged.getOrDefault(ConfigProperties.CALL_TIMEOUT));
        assertEquals(60, merged.getOrDefault(ConfigProperties.SMS_BAN_TIME));
        assertEquals("left", merged.getOrDefault(ConfigProperties.USER_AGREEMENT_POSITION).getName());
    }

    @Test
    void propertiesOfAnotherModuleAreRejected() {
        // Loading an unknown name and setting an NBI property on VP_CONFIG values both throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> Values.load(Module.VP_CONFIG, new JSONObject().put("no.such.property", 1)));
        assertThrows(IllegalArgumentException.class,
                () -> Values.create(Module.VP_CONFIG).toMutable().set(NbiProperties.HOST, "localhost"));
    }
}
