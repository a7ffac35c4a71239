package org.cyberix.portal.payments.sberbank;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer of register.do: the order id and payment form URL, or an error code above 0 with its message.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SberbankRegisterResponse {
    private String orderId;
    private String formUrl;
    private int errorCode;
    private String errorMessage;
}
