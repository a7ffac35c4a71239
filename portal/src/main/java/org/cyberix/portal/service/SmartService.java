/*
 * Defines how the portal checks, by phone, whether a Smart account exists, and whether that
 * service is enabled at all.
 */
package org.cyberix.portal.service;

import javax.annotation.Nullable;

import org.cyberix.portal.objectpool.smart.client.SmartAccountStatusResponse;
import org.cyberix.portal.objectpool.smart.error.SmartException;

public interface SmartService {

    @Nullable
    SmartAccountStatusResponse checkUserAccountExists(String phone) throws SmartException;

    boolean isServiceEnabled();

}
