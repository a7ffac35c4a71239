/*
 * Checks that a week schedule parsed from JSON, which maps a day key to lists of [start, end]
 * minute-of-day spans, matches times inside those spans, survives a JSON round trip and rejects
 * bad input.
 */
package org.cyberix.portal.core.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class WeekScheduleTest {

    @Test
    void matchesTimesWithinTheSpansOfTheDay() {
        // Monday 9:00-17:59 and 20:00-20:59
        WeekSchedule schedule = WeekSchedule.fromJson(new JSONObject("{\"1\": [[540, 1079], [1200, 1259]]}"));

        // Both ends of a span count. 9:00 is minute 540, the start, and 17:59 is 17 × 60 + 59 =
        // 1079, the end.
        assertTrue(schedule.contains(LocalDateTime.of(2024, 1, 1, 9, 0)));
        assertTrue(schedule.contains(LocalDateTime.of(2024, 1, 1, 17, 59)));
        assertTrue(schedule.contains(LocalDateTime.of(2024, 1, 1, 20, 30)));
        // 18:00 is minute 1080, one past the first span's end and before the second span's start
        // at 1200.
        assertFalse(schedule.contains(LocalDateTime.of(2024, 1, 1, 18, 0)));
        // The next day has no key in the JSON, so no time on it matches.
        assertFalse(schedule.contains(LocalDateTime.of(2024, 1, 2, 10, 0)));
        // Serialising, parsing and serialising again must give the same text.
        assertEquals(schedule.toJson().toString(), WeekSchedule.fromJson(schedule.toJson()).toJson().toString());
    }

    @Test
    void rejectsSpansOutsideTheDay() {
        // A span whose start, 600, lies after its end, 540, is refused.
        assertThrows(IllegalArgumentException.class, () -> WeekSchedule.fromJson(new JSONObject("{\"1\": [[600, 540]]}")));
        // Day key 8 is refused as well. Only some RuntimeException is required here, not its exact
        // type.
        assertThrows(RuntimeException.class, () -> WeekSchedule.fromJson(new JSONObject("{\"8\": [[0, 59]]}")));
    }
}
