/*
 * Throttles code requests per client MAC with an ObjectGetCodeAttempt kept in "attemptsCache",
 * which holds an attempt count and the earliest time the next attempt is allowed. checkAttempts
 * either records the attempt and moves that time forward, or throws a LocalizedException carrying
 * the remaining wait. It is synchronized, so on one instance the read, check and write-back for a
 * MAC are never interleaved between threads.
 */
package org.cyberix.portal.tools;

import com.github.benmanes.caffeine.cache.Cache;

import java.time.Duration;
import java.time.Instant;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.object.ObjectGetCodeAttempt;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AttemptManager {
    private static final Logger logger = LogManager.getFormatterLogger(AttemptManager.class);
    private final Cache<String, ObjectGetCodeAttempt> attemptsCache;

    /**
     * In non-restrict mode, caps how far the count grows while the stored entry's error flag is
     * set; past it the count restarts at 1.
     */
    public static final int AFTER_ERROR_MAX_ATTEMPTS = 3;

    @Autowired
    public AttemptManager(CacheManager cacheManager) {
        this.attemptsCache = cacheManager.getCache("attemptsCache");
    }

    public synchronized void checkAttempts(String clientMac, Values properties) throws LocalizedException {
        Integer secondsBetweenAttempts = properties.get(ConfigProperties.SMS_EMAIL_ATTEMPTS_PERIOD);
        // With no period configured there is no throttling, and nothing is recorded.
        if (secondsBetweenAttempts == null) {
            return;
        }
        Instant now = Instant.now();
        ObjectGetCodeAttempt objectGetCode = attemptsCache.getIfPresent(clientMac);
        if (objectGetCode == null) {
            Instant nextAttempt = now.plus(Duration.ofSeconds(secondsBetweenAttempts));
            objectGetCode = new ObjectGetCodeAttempt(nextAttempt, 1);
            attemptsCache.put(clientMac, objectGetCode);
            logger.debug("put attempt: mac %s, nextAttempt at %s", clientMac, nextAttempt);
        } else {
            boolean restrictSmsEnabled = properties.getOrDefault(ConfigProperties.RESTRICT_SMS);
            Integer attemptsTakeCodeAmount = properties.get(ConfigProperties.SMS_MAX_ATTEMPTS);
            Integer secondsForBan = properties.get(ConfigProperties.SMS_BAN_TIME);
            // If the limit or the ban time is not configured, MACs already recorded pass without
            // their entry being changed.
            if (attemptsTakeCodeAmount == null || secondsForBan == null) {
                return;
            }
            Instant nextAttempt = objectGetCode.getTimeNextAttempt();
            if (now.isBefore(nextAttempt)) {
                String message;
                String localeCons;
                // A count at or above SMS_MAX_ATTEMPTS selects the attempt-limit message key,
                // otherwise the retry-later key; both get the remaining wait as their argument.
                if (objectGetCode.getNumOfAttempts() >= attemptsTakeCodeAmount) {
                    message = String.format("For MAC %s too much attempts to connect. Spent: %s",
                            clientMac, objectGetCode.getNumOfAttempts());
                    localeCons = "check.price.servlet.limit.attempt";
                } else {
                    message = String.format("Forbidden attempt to get sms. For MAC %s next attempt will be %s",
                            clientMac, nextAttempt);
                    localeCons = "check.price.servlet.try.in";
                }

                Duration timeBetweenAttempt = Duration.between(now, nextAttempt);
                throw new LocalizedException(message, localeCons,
                        DurationFormatUtils.formatDuration(timeBetweenAttempt.toMillis(), "mm:ss"));
            } else {
                int newNumOfAttempts;
                int numOfAttempts = objectGetCode.getNumOfAttempts();
                // Without RESTRICT_SMS there is never a ban: the count resets to 1 unless the
                // error flag is set, and the next wait is always the period.
                if (!restrictSmsEnabled) {
                    newNumOfAttempts =
                            objectGetCode.isError() && numOfAttempts < AFTER_ERROR_MAX_ATTEMPTS ? numOfAttempts + 1 : 1;
                    now = now.plus(Duration.ofSeconds(secondsBetweenAttempts));
                } else {
                    //при достижении лимита попыток счётчик сбрасывается, а следующая попытка разрешается после бана
                    newNumOfAttempts = (numOfAttempts >= attemptsTakeCodeAmount) ?
                            1 : numOfAttempts + 1;
                    // With a limit of 3, a period of 60s and a ban of 600s, the count goes 1, then
                    // 2 after 60s, then 3, which sets the next attempt 600s away. Calls inside
                    // that window throw with the limit key, and the first call after it resets the
                    // count to 1 with a 60s wait.
                    now = now.plus(
                            newNumOfAttempts >= attemptsTakeCodeAmount ?
                                    Duration.ofSeconds(secondsForBan) :
                                    Duration.ofSeconds(secondsBetweenAttempts)
                    );
                }
                // The entry is updated in place and then written back under the same MAC.
                objectGetCode.setNumOfAttempts(newNumOfAttempts);
                objectGetCode.setTimeNextAttempt(now);
                if (numOfAttempts <= attemptsTakeCodeAmount) {
                    logger.debug("For MAC %s Ok time passed, nextTimeAttempt %s",
                            clientMac, objectGetCode.getTimeNextAttempt());
                }
                attemptsCache.put(clientMac, objectGetCode);
            }
        }
    }
}
