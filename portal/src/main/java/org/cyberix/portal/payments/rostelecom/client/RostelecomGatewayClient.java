/*
 * Sends payment-status queries as JSON POSTs over the RestTemplate supplied at construction,
 * adding the fixed source system id to each request. The RestTemplate owns the pooled HTTP client.
 * destroy closes it through its request factory once the client is replaced or the application
 * stops.
 */
package org.cyberix.portal.payments.rostelecom.client;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class RostelecomGatewayClient implements RostelecomClient {

    private static final Logger logger = LogManager.getFormatterLogger(RostelecomGatewayClient.class);
    private final String srcSystemId;
    private final RestTemplate restTemplate;

    public RostelecomGatewayClient(RestTemplate restTemplate, String srcSystemId) {
        this.restTemplate = restTemplate;
        this.srcSystemId = srcSystemId;
    }

    /**
     * Errors during close are logged and swallowed, so the caller's reconfigure or shutdown
     * carries on. Request factories of any other type are left untouched.
     */
    @Override
    public void destroy() {
        if (restTemplate != null) {
            ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
            if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
                HttpComponentsClientHttpRequestFactory httpRequestFactory = (HttpComponentsClientHttpRequestFactory) requestFactory;
                try {
                    httpRequestFactory.destroy();
                    logger.debug("Old Rostelecom Gateway Request Sender connection manager was successfully destroyed");
                } catch (Exception e) {
                    logger.error("Could not destroy old Rostelecom Gateway Request Sender connection manager");
                }
            }
        }
    }

    @Override
    public ResponseEntity<String> getPaymentStatus(String srcPayId) throws RestClientException {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
        // Accept-Charset takes the JVM default charset, so its value depends on the host
        // configuration.
        headers.setAcceptCharset(Collections.singletonList(Charset.defaultCharset()));

        // LinkedHashMap keeps srcSystemId before srcPayId in the serialized body, e.g.
        // {"srcSystemId":"S1","srcPayId":"42"}.
        Map<String, String> map = new LinkedHashMap<>();
        map.put("srcSystemId", srcSystemId);
        map.put("srcPayId", srcPayId);
        HttpEntity<Map<String, String>> request = new HttpEntity<>(map, headers);
        // The relative path is resolved against the base URL set by the factory. A
        // RestClientException from the call propagates to the caller.
        return restTemplate.postForEntity("/getPaymentStatus", request, String.class);
    }

}
