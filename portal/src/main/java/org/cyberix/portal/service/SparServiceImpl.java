/*
 * Implements SparService by delegating to SparFactory. Each account check gets a client from the
 * factory and returns only the body of its response, which may be null. The enabled flag comes
 * straight from the factory.
 */
package org.cyberix.portal.service;

import org.cyberix.portal.objectpool.spar.SparFactory;
import org.cyberix.portal.objectpool.spar.client.SparAccountStatusResponse;
import org.cyberix.portal.objectpool.spar.client.SparClient;
import org.cyberix.portal.objectpool.spar.error.SparException;

public class SparServiceImpl implements SparService {

    private final SparFactory sparFactory;

    public SparServiceImpl(SparFactory sparFactory) {
        this.sparFactory = sparFactory;
    }

    @Override
    public SparAccountStatusResponse checkUserAccountExists(String phone) throws SparException {
        SparClient sparClient = sparFactory.getSparClient();
        return sparClient.checkUserAccountExists(phone).getBody();
    }

    @Override
    public boolean isServiceEnabled() {
        return sparFactory.getEnabled();
    }

}
