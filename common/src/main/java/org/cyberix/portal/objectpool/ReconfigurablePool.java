package org.cyberix.portal.objectpool;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.database.PortalDatabase;

/**
 * Сконфигурировнаный пул.
 *
 * @param <T> тип объектов в пуле
 */
public abstract class ReconfigurablePool<T> extends GenericObjectPool<T> implements Reconfigurable {

    private final GenericObjectPoolConfig config;

    /**
     * Конструктор класса.
     *
     * @param factory фабрика объектов для генерации
     * @param database база данных
     * @param module модуль, по настройкам которого конфигурируется пул
     */
    public ReconfigurablePool(PooledObjectFactory<T> factory,  PortalDatabase database,
            Module module
    ) {
        super(factory);
        // The instance is kept so reconfigure can reload it and pass it to setConfig again.
        this.config = new PoolConfig(database, module);
        setConfig(config);
    }

    @Override
    public void reconfigure() {
        // Steps run in order: reload the settings, apply them, then reload the factory. clear()
        // runs last and destroys idle clients built with the old settings. Clients on loan are
        // checked when they return.
        try {
            ((Reconfigurable) config).reconfigure();
            // пул копирует значения конфигурации, поэтому их нужно применить заново
            setConfig(config);
            ((Reconfigurable) getFactory()).reconfigure();
        } finally {
            // в случае, если из-за одного из reconfigure возникло исключение - clear() будет
            // выполнен в любом случае, гарантируя пересоздание объектов pool'а
            clear();
        }
    }
}
