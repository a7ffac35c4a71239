/*
 * Keeps a pool of Polly gRPC clients whose address comes from the POLLY module properties. The
 * inner factory reads host and port from the database when it is constructed and again on each
 * reconfigure, and records the time each time it does. Clients created after that use the new
 * address. validateObject rejects any client created before the latest recorded time, and
 * destroyObject closes a client when the pool discards it.
 */
package org.cyberix.portal.objectpool.polly;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.cyberix.polly.client.PollyClient;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.objectpool.ReconfigurablePool;
import org.springframework.stereotype.Component;

/**
 * Пул клиентов Polly (gRPC), настроенный по модулю Polly.
 */
@Component
public final class PollyPool extends ReconfigurablePool<PollyClient> {

    /**
     * The factory is built on the database's properties DAO and handed to the base pool together
     * with the database and Module.POLLY.
     */
    public PollyPool(PortalDatabase database) {
        super(new PollyClientFactory(database.getProperties()), database, Module.POLLY);
    }

    /**
     * Фабрика клиентов Polly по адресу gRPC из БД.
     */
    private static final class PollyClientFactory extends BasePooledObjectFactory<PollyClient>
            implements Reconfigurable {

        private final PropertiesDao propertiesDao;

        /**
         * These fields are volatile because create runs on pool threads and reads the address that
         * reconfigure writes.
         */
        private volatile String host;

        private volatile int port;

        private volatile long lastReconfigured;

        private PollyClientFactory(PropertiesDao propertiesDao) {
            this.propertiesDao = propertiesDao;
            initialize();
        }

        private void initialize() {
            Values properties = propertiesDao.getProperties(Module.POLLY);
            host = properties.getOrDefault(PollyProperties.GRPC_HOST);
            port = properties.getOrDefault(PollyProperties.GRPC_PORT);
            lastReconfigured = System.currentTimeMillis();
        }

        @Override
        public PollyClient create() {
            return new PollyClient(host, port);
        }

        @Override
        public PooledObject<PollyClient> wrap(PollyClient obj) {
            return new DefaultPooledObject<>(obj);
        }

        @Override
        public void destroyObject(PooledObject<PollyClient> p) {
            p.getObject().close();
        }

        /**
         * Клиент годен, если был создан после последней переконфигурации.
         */
        @Override
        public boolean validateObject(PooledObject<PollyClient> p) {
            // The comparison is strict, so a client created in the same millisecond as the
            // reconfigure is also rejected.
            return lastReconfigured < p.getCreateTime();
        }

        @Override
        public void reconfigure() {
            initialize();
        }
    }
}
