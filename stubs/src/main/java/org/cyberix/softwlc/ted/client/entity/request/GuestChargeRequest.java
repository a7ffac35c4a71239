package org.cyberix.softwlc.ted.client.entity.request;

import java.util.Objects;

/**
 * Stand-in for the maker's TED (hotel PMS) client library (module stubs): charges a guest's room
 * bill with a tariff at its price. Equal requests are the same charge.
 */
public class GuestChargeRequest {

    private final String roomNumber;
    private final String guestName;
    private final String domain;
    private final String tariffCode;
    private final String tariffPrice;

    public GuestChargeRequest(String roomNumber, String guestName, String domain, String tariffCode,
                              String tariffPrice) {
        this.roomNumber = roomNumber;
        this.guestName = guestName;
        this.domain = domain;
        this.tariffCode = tariffCode;
        this.tariffPrice = tariffPrice;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GuestChargeRequest)) {
            return false;
        }
        GuestChargeRequest that = (GuestChargeRequest) o;
        return Objects.equals(roomNumber, that.roomNumber) && Objects.equals(guestName, that.guestName)
                && Objects.equals(domain, that.domain) && Objects.equals(tariffCode, that.tariffCode)
                && Objects.equals(tariffPrice, that.tariffPrice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roomNumber, guestName, domain, tariffCode, tariffPrice);
    }
}
