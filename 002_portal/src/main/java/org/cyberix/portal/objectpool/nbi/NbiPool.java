/*
 * Pools RADIUS NBI clients built by the given factory, with settings tied to the NBI module, and
 * clears each client's real user name when it is handed back.
 */
package org.cyberix.portal.objectpool.nbi;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.objectpool.ReconfigurablePool;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.springframework.stereotype.Component;

@SuppressWarnings("checkstyle:DesignForExtension")
@Component
public class NbiPool extends ReconfigurablePool<RadiusNbiClient> {
    public NbiPool(final NbiClientFactory factory, final PortalDatabase database) {
        super(factory, database, Module.NBI);
    }

    @Override
    public void returnObject(final RadiusNbiClient nbiClient) {
        if (nbiClient != null) {
            // Reset before pooling, so a client borrowed later does not carry the previous
            // borrower's real user name.
            nbiClient.setRealUserName(null);
        }

        super.returnObject(nbiClient);
    }
}
