package org.cyberix.softwlc.notification.sms;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the SMS sent:
 * its id and status.
 */
public class SendSmsResponse {

    private final int databaseId;
    private final String status;

    public SendSmsResponse(int databaseId, String status) {
        this.databaseId = databaseId;
        this.status = status;
    }

    public int getDatabaseId() {
        return databaseId;
    }

    public String getStatus() {
        return status;
    }
}
