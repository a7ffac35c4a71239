/*
 * A pool of TED clients that passes its TedClientFactory, the portal database and the TED module
 * to ReconfigurablePool.
 */
package org.cyberix.portal.objectpool.ted;

import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.objectpool.ReconfigurablePool;
import org.cyberix.softwlc.ted.client.TedClient;
import org.springframework.stereotype.Component;

@Component
public final class TedPool extends ReconfigurablePool<TedClient> {

  public TedPool(final TedClientFactory factory, final PortalDatabase database) {
    super(factory, database, org.cyberix.portal.core.property.Module.TED);
  }
}
