package org.cyberix.softwlc.ted.client;

import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ted.client.entity.response.SearchResponse;
import org.springframework.http.ResponseEntity;

/**
 * Stand-in for the maker's TED (hotel PMS) client library (module stubs): a client of the PMS.
 */
public interface TedClient {

    /** Finds the guest of the room; the answer holds the guest's login. */
    ResponseEntity<SearchResponse> search(SearchRequest request);

    /** Charges the guest's room bill with a tariff. */
    ResponseEntity<GuestChargeResponse> charge(GuestChargeRequest request);

    /** Frees what the client holds. */
    void destroy();
}
