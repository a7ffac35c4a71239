package org.cyberix.softwlc.notification.mail;

import org.json.JSONObject;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the e-mail
 * sent: its id and status.
 */
public class SendEmailResponse {

    private final int databaseId;
    private final String status;

    public SendEmailResponse(int databaseId, String status) {
        this.databaseId = databaseId;
        this.status = status;
    }

    public String toJson() {
        return new JSONObject().put("databaseId", databaseId).put("status", status).toString();
    }
}
