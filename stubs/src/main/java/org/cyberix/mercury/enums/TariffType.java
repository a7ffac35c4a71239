package org.cyberix.mercury.enums;

/**
 * Stand-in for the maker's Mercury client library (module stubs): the kinds of tariff, with the
 * name Mercury stores them under (also the user category).
 */
public enum TariffType {
    HOTSPOT("hotspot"),
    PCRF("pcrf");

    private final String dbType;

    TariffType(String dbType) {
        this.dbType = dbType;
    }

    public String getDbType() {
        return dbType;
    }
}
