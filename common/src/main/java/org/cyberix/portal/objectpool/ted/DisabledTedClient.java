package org.cyberix.portal.objectpool.ted;

import org.cyberix.softwlc.ted.client.TedClient;
import org.cyberix.softwlc.ted.client.entity.request.GuestChargeRequest;
import org.cyberix.softwlc.ted.client.entity.request.SearchRequest;
import org.cyberix.softwlc.ted.client.entity.response.GuestChargeResponse;
import org.cyberix.softwlc.ted.client.entity.response.SearchResponse;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;

/**
 * The client the factory hands out while the TED integration is switched off: every request
 * fails, so no guest is found and no charge succeeds.
 */
public class DisabledTedClient implements TedClient {

    @Override
    public ResponseEntity<SearchResponse> search(SearchRequest request) {
        throw new RestClientException("TED integration is disabled");
    }

    @Override
    public ResponseEntity<GuestChargeResponse> charge(GuestChargeRequest request) {
        throw new RestClientException("TED integration is disabled");
    }

    @Override
    public void destroy() {
    }
}
