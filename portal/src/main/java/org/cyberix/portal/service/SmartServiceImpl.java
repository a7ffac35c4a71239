/*
 * Implements SmartService by delegating to SmartFactory. Each account check gets a client from the
 * factory and returns only the body of its response, which may be null. The enabled flag is read
 * straight from the factory.
 */
package org.cyberix.portal.service;

import org.cyberix.portal.objectpool.smart.SmartFactory;
import org.cyberix.portal.objectpool.smart.client.SmartAccountStatusResponse;
import org.cyberix.portal.objectpool.smart.client.SmartClient;
import org.cyberix.portal.objectpool.smart.error.SmartException;

public class SmartServiceImpl implements SmartService {

    private final SmartFactory smartFactory;

    public SmartServiceImpl(SmartFactory smartFactory) {
        this.smartFactory = smartFactory;
    }

    @Override
    public SmartAccountStatusResponse checkUserAccountExists(String phone) throws SmartException {
        SmartClient smartClient = smartFactory.getSmartClient();
        return smartClient.checkUserAccountExists(phone).getBody();
    }

    @Override
    public boolean isServiceEnabled() {
        return smartFactory.getEnabled();
    }

}
