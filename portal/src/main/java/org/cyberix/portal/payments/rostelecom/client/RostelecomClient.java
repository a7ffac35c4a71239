/*
 * Contract for a payment-status client; destroy releases any held resources.
 */
package org.cyberix.portal.payments.rostelecom.client;

import org.springframework.http.ResponseEntity;

public interface RostelecomClient {

    void destroy();

    ResponseEntity<String> getPaymentStatus(String srcPayId);

}
