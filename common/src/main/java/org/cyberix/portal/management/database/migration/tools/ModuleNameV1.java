/*
 * Fixed set of modules, each pairing a stored string name with a flag. value() returns the string
 * and isSystem() returns the flag, which is true for the first four constants and false for the
 * rest.
 */
package org.cyberix.portal.management.database.migration.tools;

/**
 * Названия модулей
 */
public enum ModuleNameV1 {
    CONSTRUCTOR("epadmin", true),
    PAYMENTS_DB("payment", true),
    PCRF("pcrf", true),
    WIFI_CUSTOMER_CAB("wifiCab", true),
    CONFIG("config-module", false),
    ADVERT("advert", false),
    SCHEDULE("schedule", false),
    ACCESS_LIST("accessList", false),
    LANGUAGES("languages", false)
    ;

    private final String value;
    private final boolean system;

    ModuleNameV1(String value, boolean system) {
        this.value = value;
        this.system = system;
    }

    public String value() {
        return value;
    }

    public boolean isSystem() {
        return system;
    }
}
