package org.cyberix.softwlc.notification.sms;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): records that
 * an SMS sent earlier served its purpose (the subscriber signed in with its code).
 */
public class SetSmsStatusConfirmedRequest extends AbstractRequest<SendSmsResponse> {

    private final int smsId;

    public SetSmsStatusConfirmedRequest(int smsId) {
        this.smsId = smsId;
    }

    @Override
    protected SendSmsResponse execute(Gateway gateway) throws NgwException {
        gateway.confirmSms(smsId);
        return new SendSmsResponse(smsId, "confirmed");
    }
}
