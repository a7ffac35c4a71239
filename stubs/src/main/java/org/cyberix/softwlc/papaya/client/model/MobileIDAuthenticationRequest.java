package org.cyberix.softwlc.papaya.client.model;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs): asks to sign the
 * subscriber with the phone number in through Mobile ID.
 */
public class MobileIDAuthenticationRequest {

    private final String msisdn;

    public MobileIDAuthenticationRequest(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getMsisdn() {
        return msisdn;
    }
}
