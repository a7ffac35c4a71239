package org.cyberix.portal.object.papaya;

import lombok.Data;

/**
 * Body of Papaya's call saying that the subscriber must enter an SMS code for the request.
 */
@Data
public class PapayaOtpSession {
    private String authReqId;
}
