package org.cyberix.portal.service;

import org.cyberix.portal.commons.Statuses;
import org.cyberix.portal.exception.CyberixException;

public interface TedService {
    /**
     * Returns the guest's PMS login; a failed lookup throws CyberixException.
     */
    String searchPmsUser(String guestName, String roomNumber, String domain) throws CyberixException;

    Statuses chargePmsUser(String guestName, String roomNumber, String domain, String tariffCode,
            String tariffPrice);
}
