package org.cyberix.portal.payments.sberbank;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer of getOrderStatusExtended.do; action code 0 means the order is paid.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SberbankOrderStatusResponse {
    private Integer errorCode;
    private String errorMessage;
    private Integer actionCode;
    private String actionCodeDescription;
}
