/*
 * Checks that each property codec writes a value as the expected UTF-8 text and reads it back as
 * an equal value, including enum names in any letter case and a list of alert destinations of
 * different kinds.
 */
package org.cyberix.portal.core.property;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.property.values.AlertDestination;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.property.values.UserAgreementPosition;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CodecsTest {

    @Test
    void valuesSurviveStoringAsTheirStoredText() {
        assertRoundTrip(Codecs.BOOLEAN, true, "true");
        assertRoundTrip(Codecs.STRING, "Портал", "Портал");
        assertRoundTrip(Codecs.INTEGER, 86400, "86400");
        // Durations are stored as whole numbers of the unit: one hour is 3600 seconds, and thirty
        // days are 30 × 1440 = 43200 minutes.
        assertRoundTrip(Codecs.TIME_SECONDS, Duration.ofHours(1), "3600");
        assertRoundTrip(Codecs.TIME_MINUTES, Duration.ofDays(30), "43200");
        assertRoundTrip(Codecs.LANGUAGE, PortalLanguage.BURYAT, "bua");
        // The set is built with English first but written as ru then en, so the stored order does
        // not follow the arguments; the set still compares equal after reading.
        assertRoundTrip(Codecs.LANGUAGE_SET, LanguageSet.of(PortalLanguage.ENGLISH, PortalLanguage.RUSSIAN), "[\"ru\",\"en\"]");
        assertRoundTrip(Codecs.JSON_ARRAY_STRING, Arrays.asList("a", "b"), "[\"a\",\"b\"]");
        assertRoundTrip(Codecs.ofEnum(UserAgreementPosition.class), UserAgreementPosition.CENTER, "center");
        // The JSON objects and arrays are compared by their text forms.
        assertEquals("{\"a\":1}", Codecs.JSON_OBJECT.read(Codecs.JSON_OBJECT.write(new JSONObject("{\"a\":1}"))).toString());
        assertEquals("[1,\"x\"]", Codecs.JSON_ARRAY.read(Codecs.JSON_ARRAY.write(new JSONArray("[1,\"x\"]"))).toString());
        byte[] container = {0, -1, 42};
        assertArrayEquals(container, Codecs.IDENTITY.read(Codecs.IDENTITY.write(container)));
        // Writing null gives bytes that read back as null.
        assertNull(Codecs.INTEGER.read(Codecs.INTEGER.write(null)));
    }

    @Test
    void enumsStoredBeforeLowerCasingAreRead() {
        // Text stored in upper case still maps to the constant.
        assertEquals(UserAgreementPosition.RIGHT,
                Codecs.ofEnum(UserAgreementPosition.class).read("RIGHT".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void alertDestinationsKeepTheirKindAndFields() {
        Codec<List<AlertDestination>> codec = Codecs.objectList(AlertDestination::fromJson, AlertDestination::toJson);
        AlertDestination snmp = new AlertDestination.Snmp("127.0.0.1", 162, "public", AlertDestination.PduType.INFORM, 2, 5);

        // An email destination and an SNMP destination are written and read back, each returning
        // as its own subtype with its fields. An empty JSON array reads as an empty list.
        List<AlertDestination> read = codec.read(codec.write(Arrays.asList(new AlertDestination.Email("a@b.c"), snmp)));

        assertEquals("a@b.c", ((AlertDestination.Email) read.get(0)).getAddress());
        assertEquals(snmp.toString(), read.get(1).toString());
        assertEquals(Collections.emptyList(), codec.read("[]".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Asserts both the exact stored text and that reading it gives an equal value.
     */
    private static <T> void assertRoundTrip(Codec<T> codec, T value, String stored) {
        byte[] bytes = codec.write(value);
        assertEquals(stored, new String(bytes, StandardCharsets.UTF_8));
        assertEquals(value, codec.read(bytes));
    }
}
