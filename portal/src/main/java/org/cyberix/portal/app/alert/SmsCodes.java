/*
 * Maps each error case to a fixed numeric id and a message text, read through getId and getText.
 */
package org.cyberix.portal.app.alert;

public enum SmsCodes {

    /**
     * Its text holds a %s placeholder, so formatting it with String.format needs one argument.
     */
    SMS_GATE_DB_PAYMENT_ERR(1, "Can`t updateWithFlagSmsState: %s"),
    NOTIF_GET_NOTIFICATION_CLIENT_ERROR(3, "Can`t get client for Cyberix NotificationGW."),
    NOTIF_SEND_SMS_ERROR(4, "Can`t send sms via Cyberix Notification GW"),
    NOTIF_SEND_MAIL_ERROR(5, "Can`t send mail via Cyberix Notification GW");

    private final int id;
    private final String text;

    SmsCodes(int id, String text) {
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
