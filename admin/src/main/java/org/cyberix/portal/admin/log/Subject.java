/*
 * Objects that logged actions can affect. Each has a readable name that becomes the second half of
 * an action's toString and the object_type field in UserActionsLogger's text log. The
 * constructor-wide subjects are used by PortalConstructorAction and the portal ones by
 * PortalAction. The names are printed exactly as written, so their mixed capitalisation shows up
 * in the logs.
 */
package org.cyberix.portal.admin.log;

/**
 * Subject affected by actions
 */
public enum Subject {
    // Portal Constructor
    SYSTEM("System action"),
    PORTAL_CONSTRUCTOR_SETTINGS("Portal Constructor settings"),
    ALERT_SETTINGS("Alert settings"),
    NBI_SETTINGS("NBI access settings"),
    NGW_SETTINGS("NGW access settings"),
    BRAS_SETTINGS("BRAS access settings"),
    PCRF_SETTINGS("PCRF access settings"),
    MERCURY_SETTINGS("Mercury access settings"),
    TED_SETTINGS("Ted access settings"),
    WIFI_CC_SETTINGS("Wi-Fi Customer Cub settings"),
    ESIA_SETTINGS("ESIA settings"),
    ALFA_ID_SETTINGS("Alfa ID settings"),
    SBER_ID_SETTINGS("Sber ID settings"),
    SATS_SETTINGS("SATS settings"),
    VOLGA_SETTINGS("Volga platform access settings"),
    PAYMENT_SETTINGS("Payment service settings"),
    SPAR_SETTINGS("SPAR platform access settings"),
    SMART_SETTINGS("SMART platform access settings"),
    MOBILE_ID_SETTINGS("Mobile ID platform access settings"),
    POLL_SETTINGS("Polly access settings"),
    /**
     * The lower-case text reads after the verb, as in "Create alert destination".
     */
    ALERT_DESTINATION("alert destination"),
    GALLERY_IMAGE("gallery image"),
    PORTAL_SETTINGS("portal common settings"),
    LANG_SETTINGS("portal language settings"),
    ADV_SETTINGS("portal advertising settings"),
    PORTAL_PAYMENT_SETTINGS("portal payment settings"),
    APPEARANCE("portal appearance"),
    USER("user"),
    // Portal
    PORTAL("portal"),
    /**
     * Used by the SCHEDULE_* constants of PortalAction, for example "Delete schedule".
     */
    SCHEDULE("schedule"),
    TARIFF("tariffs"),
    BRAS_TARIFFS("BRAS tariffs"),
    POLL("poll");


    /**
     * Returned unchanged by getSubjectName, so editing this text changes both the default messages
     * and the object_type values in existing log output.
     */
    private final String subjectName;

    Subject(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getSubjectName() {
        return subjectName;
    }
}
