package org.cyberix.portal.objectpool.mercury;

import org.cyberix.mercury.MercuryClient;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.objectpool.ReconfigurablePool;
import org.springframework.stereotype.Component;

/**
 * Пул клиентов Mercury, настраиваемых через БД.
 */
@Component
public final class MercuryPool extends ReconfigurablePool<MercuryClient> {

    /**
     * Конструктор класса.
     *
     * @param factory фабрика mercury
     * @param database база данных
     */
    public MercuryPool(MercuryFactory factory, PortalDatabase database) {
        // Pool size and max wait come from the MERCURY module, the same module the factory reads
        // host and port from.
        super(factory, database, Module.MERCURY);
    }

}
