/*
 * Lends pooled RadiusNbiClient instances tagged with the current user's NBI real username; callers
 * must hand each client back through returnClientToPool.
 */
package org.cyberix.portal.admin.service.nbi;

import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.objectpool.nbi.NbiPool;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NbiSsoPool {

    private final NbiPool pool;
    private final NbiRealUsernameProvider provider;

    @Autowired
    public NbiSsoPool(NbiPool pool, NbiRealUsernameProvider provider) {
        this.pool = pool;
        this.provider = provider;
    }

    public RadiusNbiClient getClientWithSsoRealUsername() throws Exception {
        UserBean currentUser = UserBeanSecurityContext.getCurrentUser();
        // Resolved before borrowing, so an AccessDeniedException from the provider leaves the pool
        // untouched.
        String nbiRealUsername = provider.getNbiRealUsername(currentUser);
        RadiusNbiClient radiusNbiClient = pool.borrowObject();
        // Set on each borrow, since the same pooled client may serve different users.
        radiusNbiClient.setRealUserName(nbiRealUsername);
        return radiusNbiClient;
    }

    public void returnClientToPool(RadiusNbiClient radiusNbiClient) {
        pool.returnObject(radiusNbiClient);
    }
}
