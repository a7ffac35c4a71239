package org.cyberix.portal.object.rostelecom;

import lombok.Data;

/**
 * Body of the Rostelecom gateway's payment confirmation: the portal's payment id and its status code.
 */
@Data
public class ConfirmPaymentBody {
    private String srcPayId;
    private Short payStatus;
}
