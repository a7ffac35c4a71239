package org.cyberix.portal.commons;

/**
 * Payment status strings answered to the pages (key "status") and the outcome of a PMS charge.
 */
public enum Statuses {
    STATUS("status"),
    SUCCESS("success"),
    WAITING("waiting"),
    FAIL("fail");

    private final String value;

    Statuses(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
