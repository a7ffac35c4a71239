package org.cyberix.portal.metrics.http;

/**
 * Whether the exchanges of a RestTemplate are timed.
 */
public enum AutoTimer {
    ENABLED,
    DISABLED;

    public boolean isEnabled() {
        return this == ENABLED;
    }
}
