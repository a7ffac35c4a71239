package org.cyberix.softwlc.notification.call;

import java.util.HashMap;

import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;
import org.cyberix.softwlc.notification.exception.NgwException;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): calls the
 * subscriber; the last digits of the calling number are the code.
 */
public class CallUserRequest extends AbstractRequest<CallUserResponse> {

    private final String phone;

    public CallUserRequest(String phone) {
        this.phone = phone;
    }

    @Override
    protected CallUserResponse execute(Gateway gateway) throws NgwException {
        return new CallUserResponse(gateway.call(phone, new HashMap<>()));
    }
}
