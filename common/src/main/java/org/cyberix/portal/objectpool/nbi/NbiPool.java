package org.cyberix.portal.objectpool.nbi;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.objectpool.ReconfigurablePool;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.springframework.stereotype.Component;

/**
 * Пул для создания\использовании\возврата клиентов NBI.
 */
@Component
public class NbiPool extends ReconfigurablePool<RadiusNbiClient> {

    /**
     * Конструктор класса.
     *
     * @param factory фабрика NBI-клиентов
     * @param database база данных
     */
    public NbiPool(NbiClientFactory factory, PortalDatabase database) {
        super(factory, database, Module.NBI);
    }

    /**
     * Сбрасывает имя реального пользователя клиента и возвращает клиент в пул.
     *
     * @param obj используемый NbiRadiusClient
     */
    @Override
    public void returnObject(RadiusNbiClient obj) {
        // The real user name is reset so the next borrower does not act under the previous user's
        // name. A null skips the reset but is still passed to the pool.
        if (obj != null) {
            obj.setRealUserName(null);
        }
        super.returnObject(obj);
    }

}
