/*
 * Decides whether an alert format may be sent now, accepting at most one submission per format
 * within each repeat period.
 */
package org.cyberix.portal.app.alert;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AlertNotificationLimiter {

    private final ConcurrentMap<String, Instant> lastMessageDate = new ConcurrentHashMap<>();

    public boolean trySubmitMessage(String messageFormat, Duration minRepeatPeriod) {
        Instant now = Instant.now();
        Instant lastSent = lastMessageDate.putIfAbsent(messageFormat, now);
        if (lastSent == null) {
            return true;
        }
        if (now.isBefore(lastSent.plus(minRepeatPeriod))) {
            return false;
        }

        // Compare-and-set against the timestamp just read, so only one of two threads passing the
        // check together wins; rejected calls leave the timestamp, so the window counts from the
        // last accepted send.
        return lastMessageDate.replace(messageFormat, lastSent, now);
    }
}
