package org.cyberix.softwlc.notification.event;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): an event that
 * arrived, with its id and text (empty for calls).
 */
public class IncomingEventResponse {

    private final int eventId;
    private final String text;

    public IncomingEventResponse(int eventId, String text) {
        this.eventId = eventId;
        this.text = text;
    }

    public int getEventId() {
        return eventId;
    }

    public String getText() {
        return text;
    }
}
