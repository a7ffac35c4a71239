package org.cyberix.portal.objectpool.mercury;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.mercury.MercuryClient;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.MercuryProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.springframework.stereotype.Component;

/**
 * Фабрика клиентов Mercury по конфигурации из БД.
 */
@Component
public class MercuryFactory extends BasePooledObjectFactory<MercuryClient> implements Reconfigurable {

    private static final Logger logger = LogManager.getFormatterLogger(MercuryFactory.class);

    private final PropertiesDao propertiesDao;

    /**
     * These fields are volatile because reconfigure and create may run on different threads.
     */
    private volatile String host;

    private volatile Integer port;

    private volatile long lastReconfigured;

    /**
     * Конструктор.
     *
     * @param database база данных
     */
    public MercuryFactory(PortalDatabase database) {
        propertiesDao = database.getProperties();
        initialize();
    }


    /**
     * Создать соединение с Mercury.
     *
     * @return клиент Mercury
     */
    @Override
    public MercuryClient create() {
        return new MercuryClient(host, port, true);
    }

    @Override
    public void destroyObject(PooledObject<MercuryClient> p) {
        p.getObject().close();
    }

    /**
     * Инициализация фабрики.
     */
    public void initialize() {
        logger.debug("Initializing Mercury client factory");
        Values properties = propertiesDao.getProperties(Module.MERCURY);
        host = properties.getOrDefault(MercuryProperties.HOST);
        port = properties.getOrDefault(MercuryProperties.PORT);

        // The time is stamped after the new host and port are read. Any client created before
        // this moment fails validation.
        lastReconfigured = System.currentTimeMillis();

    }

    @Override
    public PooledObject<MercuryClient> wrap(MercuryClient obj) {
        return new DefaultPooledObject<>(obj);
    }

    /**
     * Клиент годен, если был создан после последней переконфигурации.
     */
    @Override
    public boolean validateObject(PooledObject<MercuryClient> p) {
        // A client is valid only if it was created strictly after the last reconfiguration.
        // Example: reconfigured at 1000 ms, created at 1000 fails, created at 1001 passes. With
        // test-on-return, a client created before a reconfigure is destroyed on return.
        return lastReconfigured < p.getCreateTime();
    }

    @Override
    public void reconfigure() {
        initialize();
    }

}
