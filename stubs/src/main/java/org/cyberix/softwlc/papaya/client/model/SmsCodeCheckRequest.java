package org.cyberix.softwlc.papaya.client.model;

/**
 * Stand-in for the maker's Papaya (Mobile ID) client library (module stubs): the SMS code a
 * subscriber typed in for an authentication request.
 */
public class SmsCodeCheckRequest {

    private final String authReqId;
    private final String code;

    public SmsCodeCheckRequest(String authReqId, String code) {
        this.authReqId = authReqId;
        this.code = code;
    }

    public String getAuthReqId() {
        return authReqId;
    }

    public String getCode() {
        return code;
    }
}
