package org.cyberix.softwlc.notification.sms;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): sends an SMS
 * whose text the gateway makes from one of its templates and the values given for the template's
 * variables.
 */
public class SendTemplatedSmsRequest extends AbstractRequest<SendSmsResponse> {

    private final String phone;
    private final String templateId;
    private ClientInfo clientInfo;
    private String type;
    private Map<String, String> params = new HashMap<>();

    public SendTemplatedSmsRequest(String phone, String templateId) {
        this.phone = phone;
        this.templateId = templateId;
    }

    public SendTemplatedSmsRequest setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    public SendTemplatedSmsRequest setType(String type) {
        this.type = type;
        return this;
    }

    public SendTemplatedSmsRequest setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    protected SendSmsResponse execute(Gateway gateway) throws NgwException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("text", gateway.render(Integer.parseInt(templateId), params));
        fields.put("templateId", templateId);
        fields.put("smsType", type);
        fields.put("clientInfo", clientInfo == null ? null : clientInfo.toString());
        return new SendSmsResponse(gateway.send("sms", phone, fields), "sent");
    }
}
