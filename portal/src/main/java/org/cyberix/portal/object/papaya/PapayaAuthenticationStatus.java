package org.cyberix.portal.object.papaya;

import lombok.Data;

/**
 * Body of Papaya's call back with the outcome of a Mobile ID request.
 */
@Data
public class PapayaAuthenticationStatus {
    private String authReqId;
    private AuthenticationStatusEnum status;

    /**
     * Papaya's status values, as they come in the JSON body.
     */
    public enum AuthenticationStatusEnum {
        authentication_request_sent,
        otp_started,
        authenticated,
        unauthenticated,
        unsupported_operator,
        failed
    }
}
