package org.cyberix.portal.metrics;

/**
 * Names of the metric tags; the constant name is the tag key.
 */
public enum MetricsTags {
    status
}
