package org.cyberix.softwlc.notification.mail;

import java.util.HashMap;
import java.util.Map;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): sends an
 * e-mail.
 */
public class SendEmailRequest extends AbstractRequest<SendEmailResponse> {

    private final String address;
    private final String subject;
    private final String message;

    public SendEmailRequest(String address, String subject, String message) {
        this.address = address;
        this.subject = subject;
        this.message = message;
    }

    @Override
    protected SendEmailResponse execute(Gateway gateway) throws NgwException {
        Map<String, Object> fields = new HashMap<>();
        fields.put("subject", subject);
        fields.put("text", message);
        return new SendEmailResponse(gateway.send("email", address, fields), "sent");
    }
}
