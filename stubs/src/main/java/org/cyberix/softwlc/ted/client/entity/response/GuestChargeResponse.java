package org.cyberix.softwlc.ted.client.entity.response;

/**
 * Stand-in for the maker's TED (hotel PMS) client library (module stubs): the outcome of a charge:
 * PMS code 0 when the bill was charged, otherwise the code and message of the refusal.
 */
public class GuestChargeResponse {

    private final int swCode;
    private final String swMessage;

    public GuestChargeResponse(int swCode, String swMessage) {
        this.swCode = swCode;
        this.swMessage = swMessage;
    }

    public int getSwCode() {
        return swCode;
    }

    public String getSwMessage() {
        return swMessage;
    }
}
