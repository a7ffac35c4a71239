package org.cyberix.portal.objectpool.pcrf;

import org.cyberix.portal.commons.pcrf.PcrfClient;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.objectpool.ReconfigurablePool;
import org.springframework.stereotype.Component;

/**
 * Пул для создания\использования\возврата клиентов PCRF.
 */
@Component
public class PcrfPool extends ReconfigurablePool<PcrfClient> {

    /**
     * Конструктор класса.
     *
     * @param factory фабрика для создания клиентов PCRF
     * @param database база данных
     */
    public PcrfPool(PcrfClientFactory factory, PortalDatabase database) {
        // Pool size and max wait come from the PCRF module. ReconfigurablePool also reloads the
        // factory on reconfigure.
        super(factory, database, Module.PCRF);
    }
}
