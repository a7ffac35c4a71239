/*
 * Commons-pool settings built from a module's properties in the database. The constructor stores
 * the DAO and module, then calls reconfigure, which reads the pool size and maximum wait and
 * writes them, with fixed values for the other settings, into the inherited fields.
 */
package org.cyberix.portal.objectpool;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.PoolableObjectProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;

/**
 * Конфигурация пула по значениям из БД.
 */

public class PoolConfig extends GenericObjectPoolConfig implements Reconfigurable {

    private final PropertiesDao propertiesDao;

    private final Module module;

    /**
     * Конструктор.
     *
     * @param database база данных
     * @param module   модуль
     */
    public PoolConfig(PortalDatabase database, Module module) {
        this.propertiesDao = database.getProperties();
        this.module = module;
        // Runs last because it reads both fields set above.
        reconfigure();
    }

    @Override
    public void reconfigure() {
        PropertyGroup moduleProps = propertiesDao.getGroup(module, null);
        // The values are unboxed here, so a null value throws NullPointerException from the
        // constructor.
        int poolSize = propertiesDao.getSingleValueOrDefault(
                moduleProps, PoolableObjectProperties.POOL_SIZE);
        int maxWaitMillis = propertiesDao.getSingleValueOrDefault(
                moduleProps, PoolableObjectProperties.MAX_WAIT);
        setJmxEnabled(false);
        setMinIdle(1);
        // Makes the pool call the factory's validateObject on each return, so a client built under
        // old settings fails there and is destroyed.
        setTestOnReturn(true);
        setMaxWaitMillis(maxWaitMillis);
        // Idle and total caps are equal, so with a size of 5, all five objects may sit idle at
        // once.
        setMaxIdle(poolSize);
        setMaxTotal(poolSize);

    }
}
