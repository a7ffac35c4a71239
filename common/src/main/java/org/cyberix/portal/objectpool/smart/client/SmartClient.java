/*
 * Checks whether a phone number has a SMART account.
 */
package org.cyberix.portal.objectpool.smart.client;

import org.springframework.http.ResponseEntity;

public interface SmartClient {

  ResponseEntity<SmartAccountStatusResponse> checkUserAccountExists(String phone);

  /**
   * Releases the resources held by the client.
   */
  void destroy();

}
