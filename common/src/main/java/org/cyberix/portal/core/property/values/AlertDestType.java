package org.cyberix.portal.core.property.values;

/**
 * Вид адресата оповещений.
 */
public enum AlertDestType {
    EMAIL,
    SMS,
    SNMP
}
