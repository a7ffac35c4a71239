package org.cyberix.softwlc.notification.call;

/**
 * Stand-in for the maker's notification gateway (NGW) client library (module stubs): the call made:
 * the number it came from.
 */
public class CallUserResponse {

    private final String callingNumber;

    public CallUserResponse(String callingNumber) {
        this.callingNumber = callingNumber;
    }

    public String getCallingNumber() {
        return callingNumber;
    }
}
