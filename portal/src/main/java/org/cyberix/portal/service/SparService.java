/*
 * Defines how the portal checks, by phone, whether a Spar account exists, and whether that service
 * is enabled.
 */
package org.cyberix.portal.service;

import javax.annotation.Nullable;

import org.cyberix.portal.objectpool.spar.client.SparAccountStatusResponse;
import org.cyberix.portal.objectpool.spar.error.SparException;

public interface SparService {

    @Nullable
    SparAccountStatusResponse checkUserAccountExists(String phone) throws SparException;

    boolean isServiceEnabled();

}
