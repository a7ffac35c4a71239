/*
 * Turns scheduler settings from a Typesafe Config block into strings that ScheduledTask.setPeriod
 * can read, caching each key's result so it is parsed only once.
 */
package org.cyberix.portal.scheduler;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import java.time.Duration;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("schedulerConfig")
public class SchedulerConfig {

    private final Map<String, String> cache = new HashMap<>();
    private final Config config;

    public SchedulerConfig(@Value("${portal.scheduler}") Config config) {
        this.config = config;
    }

    @NotNull
    public String get(String key) {
        return cache.computeIfAbsent(key, this::parseToString);
    }

    @NotNull
    private String parseToString(String key) {
        try {
            // A calendar period becomes seconds: months count at the average length defined by
            // ChronoUnit.MONTHS, and years are folded in through toTotalMonths. For example, a
            // period of 2 days gives 172800.
            Period period = config.getPeriod(key);
            long seconds = Duration.ofDays(period.getDays())
                    .plus(ChronoUnit.MONTHS.getDuration().multipliedBy(period.toTotalMonths()))
                    .getSeconds();
            return String.valueOf(seconds);
        } catch (ConfigException notPeriod) {
            try {
                // A value that is not a period is tried as a duration, then as a plain number, and
                // is finally returned unchanged, which is how cron expressions pass through. A
                // missing key throws ConfigException from getString.
                long seconds = config.getDuration(key, TimeUnit.SECONDS);
                return String.valueOf(seconds);
            } catch (ConfigException notDuration) {
                String stringValue = config.getString(key);
                try {
                    long seconds = Long.parseLong(stringValue);
                    return String.valueOf(seconds);
                } catch (NumberFormatException notNumber) {
                    return stringValue;
                }
            }
        }
    }

}
