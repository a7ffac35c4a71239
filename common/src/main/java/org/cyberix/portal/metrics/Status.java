package org.cyberix.portal.metrics;

/**
 * Исход запроса к внешнему сервису; the name is used as the value of the "status" metric tag.
 */
public enum Status {
    success,
    failed,
    unknown
}
