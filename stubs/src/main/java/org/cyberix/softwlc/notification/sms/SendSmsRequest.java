package org.cyberix.softwlc.notification.sms;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): sends an SMS
 * with the given text.
 */
public class SendSmsRequest extends AbstractRequest<SendSmsResponse> {

    private final String phone;
    private final String message;
    private ClientInfo clientInfo;
    private String password;
    private int validityPeriod;
    private boolean preferParametrizedSending;
    private String type;

    public SendSmsRequest(String phone, String message) {
        this.phone = phone;
        this.message = message;
    }

    public SendSmsRequest setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    /** The code the text carries. */
    public SendSmsRequest setPassword(String password) {
        this.password = password;
        return this;
    }

    /** How long, in seconds, the gateway keeps trying to deliver. */
    public SendSmsRequest setValidityPeriod(int validityPeriod) {
        this.validityPeriod = validityPeriod;
        return this;
    }

    public SendSmsRequest setPreferParametrizedSending(boolean preferParametrizedSending) {
        this.preferParametrizedSending = preferParametrizedSending;
        return this;
    }

    /** The kind of message, for the statistics ("portal_code", "alert"). */
    public SendSmsRequest setType(String type) {
        this.type = type;
        return this;
    }

    @Override
    protected SendSmsResponse execute(Gateway gateway) throws NgwException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("text", message);
        fields.put("smsType", type);
        fields.put("clientInfo", clientInfo == null ? null : clientInfo.toString());
        fields.put("hasCode", password != null);
        fields.put("validityPeriod", validityPeriod);
        fields.put("parametrized", preferParametrizedSending);
        return new SendSmsResponse(gateway.send("sms", phone, fields), "sent");
    }
}
