/*
 * Resolves a payment's status from its external id: a hit in the confirmed-status cache is
 * returned at once, otherwise one status request goes through a client from the factory and the
 * payStatus field of the JSON body is mapped to an RtkPaymentStatusCodes value. The cache is only
 * read here and never filled by this class.
 */
package org.cyberix.portal.service.rostelecom;

import com.github.benmanes.caffeine.cache.Cache;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.payments.rostelecom.RtkPaymentStatusCodes;
import org.cyberix.portal.payments.rostelecom.client.RostelecomClient;
import org.cyberix.portal.payments.rostelecom.client.RostelecomClientFactory;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;

@Service
public class RostelecomPaymentGatewayService {
    private static final Logger logger = LogManager.getFormatterLogger(RostelecomPaymentGatewayService.class);

    private final RostelecomClientFactory rostelecomClientFactory;
    /**
     * Keyed by srcPayId and obtained by name from CacheManager in the constructor.
     */
    private final Cache<String, RtkPaymentStatusCodes> confirmedPayStatusCache;

    RostelecomPaymentGatewayService(
            RostelecomClientFactory rostelecomClientFactory,
            CacheManager cacheManager
    ) {
        this.rostelecomClientFactory = rostelecomClientFactory;
        this.confirmedPayStatusCache = cacheManager.getCache("rtkConfirmedPayStatusBySrcPayIdCache");
    }

    /**
     * Gets payment status by external <b>srcPayId</b>, using the cache of confirmed statuses first
     *
     * @param srcPayId external paymentId
     * @return payment status
     */
    public RtkPaymentStatusCodes getPaymentStatus(String srcPayId) {
        RtkPaymentStatusCodes cachedStatusCode = confirmedPayStatusCache.getIfPresent(srcPayId);
        if (cachedStatusCode != null) {
            logger.debug(() -> "Payment with id " + srcPayId + " already confirmed with status: " + cachedStatusCode.name());
            return cachedStatusCode;
        }

        RostelecomClient rostelecomClient = rostelecomClientFactory.getRostelecomClient();

        ResponseEntity<String> response = rostelecomClient.getPaymentStatus(srcPayId);
        HttpStatus httpStatus = response.getStatusCode();
        // A non-2xx reply is logged and reported as UNDEFINED_CODE instead of being thrown, so
        // callers see a failed request only through that code.
        if (!httpStatus.is2xxSuccessful()) {
            logger.error(() -> "Failed to make request to RtkPaymentGateway: " + httpStatus.getReasonPhrase());
            return RtkPaymentStatusCodes.UNDEFINED_CODE;
        }

        String data = response.getBody();
        logger.info(() -> "Status request response status: " + httpStatus + "\nResponse body: " + data);

        // org.json throws JSONException when the body is not a valid JSON object; nothing here
        // catches it, so it reaches the caller.
        JSONObject jsonObject = new JSONObject(data);
        // optInt falls back to UNDEFINED_CODE's numeric code when payStatus is absent or not a
        // number, so a body such as {} is looked up under the same code as a failed request.
        int payStatusCode = jsonObject.optInt("payStatus", RtkPaymentStatusCodes.UNDEFINED_CODE.getCode());
        return RtkPaymentStatusCodes.valueOf(payStatusCode);
    }
}
