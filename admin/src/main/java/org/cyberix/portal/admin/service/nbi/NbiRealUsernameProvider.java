package org.cyberix.portal.admin.service.nbi;

import org.cyberix.portal.admin.bean.UserBean;

/**
 * Gives the name passed to NBI as the real user of the current admin session.
 */
public interface NbiRealUsernameProvider {

    /**
     * @param userBean to fetch from
     * @return nbi real username
     * @throws AccessDeniedException if failed to get token
     */
    String getNbiRealUsername(UserBean userBean);
}
