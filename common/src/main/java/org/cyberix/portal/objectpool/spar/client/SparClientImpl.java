/*
 * Sends an account check to the SPAR API through a preconfigured RestTemplate. The phone is
 * wrapped in SparPhoneRequest, serialized to a JSON string with Jackson and POSTed to "/check/"
 * relative to the template's base URL, and the reply is bound to SparAccountStatusResponse. I/O
 * failures and serialization failures are rethrown as SparCommunicationException. destroy closes
 * the underlying Apache HTTP client so the pool of a replaced client is released.
 */
package org.cyberix.portal.objectpool.spar.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.objectpool.spar.error.SparCommunicationException;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class SparClientImpl implements SparClient {

    private static final Logger logger = LogManager.getFormatterLogger(SparClientImpl.class);
    /**
     * Relative path, resolved against the base URL the template's URI handler was built with.
     */
    private static final String CHECK_PHONE_URI = "/check/";

    /**
     * A Jackson ObjectMapper is safe to share across threads for serialization, so one instance
     * serves all calls.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private static final String IO_EXCEPTION = "Error to communicate with underlying api: ";


    private final RestTemplate restTemplate;

    public SparClientImpl(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    @Override
    public ResponseEntity<SparAccountStatusResponse> checkUserAccountExists(String phone) {
        try {
            SparPhoneRequest sparPhoneRequest = new SparPhoneRequest(phone);
            // The body is serialized here to a String, producing {"phone":"..."}, instead of
            // leaving the conversion to the template.
            HttpEntity<String> entity = new HttpEntity<>(objectMapper.writeValueAsString(sparPhoneRequest));
            return restTemplate.postForEntity(CHECK_PHONE_URI, entity, SparAccountStatusResponse.class);
        } catch (ResourceAccessException rae) {
            throw new SparCommunicationException(IO_EXCEPTION + rae.getMessage());
        } catch (JsonProcessingException e) {
            throw new SparCommunicationException("Could not serialize object to json");
        }
    }

    @Override
    public void destroy() {
        // Only the Apache-based request factory is destroyed, which closes its HttpClient and
        // pool; other factory types are left untouched.
        ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
        if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
            HttpComponentsClientHttpRequestFactory httpRequestFactory = (HttpComponentsClientHttpRequestFactory) requestFactory;
            try {
                httpRequestFactory.destroy();
                logger.info("Old spar connection manager was successfully destroyed");
            } catch (Exception e) {
                logger.error("Could not destroy old spar connection manager");
            }
        }

    }
}
