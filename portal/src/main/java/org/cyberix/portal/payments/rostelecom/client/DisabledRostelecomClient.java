/*
 * Fallback client used when the gateway is not configured or failed to build: it holds no
 * resources and answers every status query with an empty 400 response.
 */
package org.cyberix.portal.payments.rostelecom.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.ResponseEntity;

public class DisabledRostelecomClient implements RostelecomClient {

    public static final Logger logger = LogManager.getFormatterLogger(DisabledRostelecomClient.class);

    /**
     * There is nothing to release, because no connection pool is ever created here.
     */
    @Override
    public void destroy() {
    }

    @Override
    public ResponseEntity<String> getPaymentStatus(String srcPayId) {
        logger.error("Rostelecom client disabled");
        return ResponseEntity.badRequest().build();
    }
}
