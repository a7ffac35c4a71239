/*
 * Client contract: check whether a phone has an account, and release resources.
 */
package org.cyberix.portal.objectpool.spar.client;

import org.springframework.http.ResponseEntity;

public interface SparClient {

    ResponseEntity<SparAccountStatusResponse> checkUserAccountExists(String phone);

    void destroy();

}
