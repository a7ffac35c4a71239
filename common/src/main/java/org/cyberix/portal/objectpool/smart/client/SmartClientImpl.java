/*
 * Sends the phone check as a POST to "/check/", relative to the RestTemplate's base URL. The JSON
 * body is written to a string with its own ObjectMapper. I/O failures and serialization failures
 * become SmartCommunicationException, while other errors pass through from the template and its
 * error handler. destroy closes the HttpComponents request factory, which releases its connection
 * pool, and logs any failure instead of throwing it.
 */
package org.cyberix.portal.objectpool.smart.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.objectpool.smart.error.SmartCommunicationException;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

public class SmartClientImpl implements SmartClient {

  private static final Logger logger = LogManager.getFormatterLogger(SmartClientImpl.class);

  private static final String CHECK_PHONE_URI = "/check/";
  private final ObjectMapper objectMapper = new ObjectMapper();

  private static final String IO_EXCEPTION = "Error to communicate with underlying api: ";
  private final RestTemplate restTemplate;

  public SmartClientImpl(RestTemplate restTemplate) {
    this.restTemplate = restTemplate;
  }

  @Override
  public ResponseEntity<SmartAccountStatusResponse> checkUserAccountExists(String phone) {
    try {
      SmartPhoneRequest smartPhoneRequest = new SmartPhoneRequest(phone);
      // The body is serialized here rather than by the template, so any JsonProcessingException is
      // raised inside this try block.
      HttpEntity<String> entity = new HttpEntity<>(objectMapper.writeValueAsString(smartPhoneRequest));
      return restTemplate.postForEntity(CHECK_PHONE_URI,
          entity, SmartAccountStatusResponse.class);
    } catch (ResourceAccessException rae) {
      throw new SmartCommunicationException(IO_EXCEPTION + rae.getMessage());
    } catch (JsonProcessingException e) {
      throw new SmartCommunicationException("Could not serialize object to json");
    }
  }

  @Override
  public void destroy() {
    // Only an HttpComponents factory is closed. Any other factory type leaves destroy with nothing
    // to do.
    ClientHttpRequestFactory requestFactory = restTemplate.getRequestFactory();
    if (requestFactory instanceof HttpComponentsClientHttpRequestFactory) {
      HttpComponentsClientHttpRequestFactory httpRequestFactory =
          (HttpComponentsClientHttpRequestFactory) requestFactory;
      try {
        httpRequestFactory.destroy();
        logger.info("Old SMART connection manager was successfully destroyed");
      } catch (Exception e) {
        // The error is logged without the exception, so reconfigure finishes even when closing the
        // old client fails.
        logger.error("Could not destroy old SMART connection manager");
      }
    }
  }

}
