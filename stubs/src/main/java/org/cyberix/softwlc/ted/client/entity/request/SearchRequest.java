package org.cyberix.softwlc.ted.client.entity.request;

/**
 * Stand-in for the maker's TED (hotel PMS) client library (module stubs): looks a guest up by room
 * and name.
 */
public class SearchRequest {

    private final String roomNumber;
    private final String guestName;
    private final String domain;

    public SearchRequest(String roomNumber, String guestName, String domain) {
        this.roomNumber = roomNumber;
        this.guestName = guestName;
        this.domain = domain;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public String getGuestName() {
        return guestName;
    }

    public String getDomain() {
        return domain;
    }
}
