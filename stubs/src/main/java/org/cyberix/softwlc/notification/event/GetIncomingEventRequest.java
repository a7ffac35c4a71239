package org.cyberix.softwlc.notification.event;

import java.util.Set;

import org.cyberix.softwlc.notification.ClientInfo;
import org.cyberix.softwlc.notification.api.AbstractRequest;
import org.cyberix.softwlc.notification.client.Gateway;
import org.cyberix.softwlc.notification.client.RequestContext;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): waits for the
 * next event of the given types from the phone; it stays in processing until one arrives or it is
 * cancelled.
 */
public class GetIncomingEventRequest extends AbstractRequest<IncomingEventResponse> {

    private final String phone;
    private final Set<EventType> eventTypes;
    private ClientInfo clientInfo;

    public GetIncomingEventRequest(String phone, Set<EventType> eventTypes) {
        this.phone = phone;
        this.eventTypes = eventTypes;
    }

    public GetIncomingEventRequest setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
        return this;
    }

    public String getPhone() {
        return phone;
    }

    public Set<EventType> getEventTypes() {
        return eventTypes;
    }

    @Override
    protected IncomingEventResponse execute(Gateway gateway) {
        throw new UnsupportedOperationException("Answered when an event arrives");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void submit(Gateway gateway, RequestContext<?> context) {
        gateway.await((RequestContext<GetIncomingEventRequest>) context);
    }
}
