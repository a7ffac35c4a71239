package org.cyberix.portal.core.schedule;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Недельное расписание: for each day the time spans it is active. In JSON the days are keyed "1"
 * (Monday) to "7" (Sunday), each holding an array of [start, end] spans in minutes of the day,
 * both ends included: {"1": [[540, 1079]]} is Monday 9:00 to 17:59. A day without a key is not
 * active.
 */
public final class WeekSchedule {

    private static final int MINUTES_PER_DAY = 24 * 60;

    private final Map<DayOfWeek, List<int[]>> spans;

    private WeekSchedule(Map<DayOfWeek, List<int[]>> spans) {
        this.spans = spans;
    }

    /**
     * Reads the JSON form. A key other than "1".."7", or a span that is not two minutes within the
     * day in order, raises an exception.
     */
    @NotNull
    public static WeekSchedule fromJson(@NotNull JSONObject json) {
        final Map<DayOfWeek, List<int[]>> spans = new EnumMap<>(DayOfWeek.class);
        for (String key : json.keySet()) {
            final DayOfWeek day = DayOfWeek.of(Integer.parseInt(key));
            final JSONArray daySpans = json.getJSONArray(key);
            final List<int[]> list = new ArrayList<>(daySpans.length());
            for (int i = 0; i < daySpans.length(); i++) {
                final JSONArray span = daySpans.getJSONArray(i);
                final int start = span.getInt(0);
                final int end = span.getInt(1);
                if (span.length() != 2 || start < 0 || end < start || end >= MINUTES_PER_DAY) {
                    throw new IllegalArgumentException("Invalid time span " + span + " of day " + key);
                }
                list.add(new int[] {start, end});
            }
            spans.put(day, Collections.unmodifiableList(list));
        }
        return new WeekSchedule(spans);
    }

    @NotNull
    public JSONObject toJson() {
        final JSONObject json = new JSONObject();
        spans.forEach((day, daySpans) -> {
            final JSONArray array = new JSONArray();
            daySpans.forEach(span -> array.put(new JSONArray().put(span[0]).put(span[1])));
            json.put(String.valueOf(day.getValue()), array);
        });
        return json;
    }

    /** True when a span of the day of the given time includes its minute. */
    public boolean contains(@NotNull LocalDateTime time) {
        final int minute = time.getHour() * 60 + time.getMinute();
        return spans.getOrDefault(time.getDayOfWeek(), Collections.emptyList()).stream()
                .anyMatch(span -> span[0] <= minute && minute <= span[1]);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
