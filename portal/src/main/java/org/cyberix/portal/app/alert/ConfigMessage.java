package org.cyberix.portal.app.alert;

/**
 * Messages for SNMP listener about portal configuration problems. Texts are String.format formats.
 */
public enum ConfigMessage {
    PORTALS_HAVE_NO_TARIFFS(1, "Portals %s have no tariffs. Link tariffs to them in constructor of portals.");

    private final int id;
    private final String text;

    ConfigMessage(int id, String text) {
        this.id = id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
