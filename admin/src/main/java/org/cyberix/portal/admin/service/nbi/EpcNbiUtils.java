/*
 * Static check of NBI responses: an unauthorized code clears the login and raises
 * AccessDeniedException, and any other non-success code raises CyberixException.
 */
package org.cyberix.portal.admin.service.nbi;

import org.cyberix.portal.admin.EpcCons;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.radius.nbi.object.response.xsd.NbiResponse;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;

public final class EpcNbiUtils {
    /**
     * The constructor throws, so even reflective instantiation fails.
     */
    private EpcNbiUtils() throws IllegalAccessException {
        throw new IllegalAccessException("Utility class can not be instantiated");
    }

    /**
     * An unauthorized code clears the current authentication and forces a new login. Any other
     * non-success code becomes CyberixException carrying the response detail.
     */
    public static void checkNbiResponse(NbiResponse response) throws CyberixException, AccessDeniedException {
        // A null code matches neither constant, so it is reported as an NBI error.
        final Integer responseCode = response.getCode();
        if (EpcCons.NBI_UNAUTHORIZED.equals(responseCode)) {
            // Cleared before throwing, so the next request is treated as unauthenticated.
            SecurityContextHolder.getContext().setAuthentication(null);
            throw new AccessDeniedException("Session expired. Re-authentication required", null);
        }
        if (!EpcCons.NBI_SUCCESS.equals(responseCode))
            throw new CyberixException(String.format("NBI error: %s", response.getDetail()), null);
    }
}
