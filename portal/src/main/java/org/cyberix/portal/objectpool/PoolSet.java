/*
 * Keeps one commons-pool2 GenericObjectPool of poolableClass objects per portal name, in a
 * concurrent map. addPool builds each pool from an ObjectFactory with that pool's parameters and
 * the shared config conf. Because of this, setPoolableClass and setConf have to be called before
 * the first addPool. destroyPool closes and drops one pool, and destroy, run at container
 * shutdown, closes and drops them all.
 */
package org.cyberix.portal.objectpool;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;

import org.apache.commons.pool2.ObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.exception.CyberixException;

public class PoolSet<T extends IPoolable> {
    private static final Logger logger = LogManager.getFormatterLogger(PoolSet.class);

    protected Map<String, ObjectPool<T>> poolMap = new ConcurrentHashMap<>();

    protected Class<T> poolableClass = null;

    /**
     * Shared by every pool that addPool creates after it is set.
     */
    protected GenericObjectPoolConfig conf = null;

    public void addPool(String portal, Map<String, Object> parameters) throws CyberixException {
        if (logger.isDebugEnabled()) {
            logger.debug("addPool with poolId = " + portal + "; poolableClass = " + poolableClass + "\n ");
        }
        if (portal == null) {
            throw new CyberixException(4004, new Object[]{"Pool ID can not be null"});
        }

        // containsKey is only a shortcut, since two threads can both pass it. putIfAbsent picks
        // the single pool that gets registered, and the losing pool is closed. A repeated addPool
        // for a known portal ignores its new parameters.
        if (!poolMap.containsKey(portal)) {
            ObjectFactory<T> objectFactory = new ObjectFactory<>(poolableClass, parameters);
            ObjectPool<T> pool = new GenericObjectPool<>(objectFactory, conf);
            if (poolMap.putIfAbsent(portal, pool) != null) {
                pool.close();
            }
        }
    }

    @PreDestroy
    public void destroy() {
        logger.info("destroying PoolSet");
        // Iterating a ConcurrentHashMap's keySet while removing entries does not throw
        // ConcurrentModificationException. A close failure is logged without its exception, and
        // the loop goes on.
        for (String poolId : poolMap.keySet()) {
            ObjectPool<T> pooledObjectFactory = poolMap.remove(poolId);
            try {
                pooledObjectFactory.close();
            } catch (Exception e) {
                logger.error("destroying pool set " + poolId + ", pool");
            }
        }
    }

    public void destroyPool(String poolName) {
        if (logger.isDebugEnabled()) {
            logger.debug("destroying pool " + poolName + "; poolableClass = " + poolableClass);
        }
        if (poolMap.containsKey(poolName)) {
            if (logger.isDebugEnabled()) {
                logger.debug("destroying pool " + poolName + ", " + poolableClass.getName() + " pool exists");
            }
            ObjectPool<T> pool = poolMap.get(poolName);
            try {
                // The pool is removed from the map even when close throws, so a failing close
                // still drops the entry.
                pool.close();
                if (logger.isDebugEnabled()) {
                    logger.debug("pool " + poolName + " destroyed");
                }
            } catch (Exception e) {
                logger.error("Error while destroying pool poolId = " + poolName, e);
            }
            poolMap.remove(poolName);
        }
    }

    public Collection<ObjectPool<T>> getPools() {
        // Returns the map's live values view, which reflects later adds and removals.
        return poolMap.values();
    }

    public Class<T> getPoolableClass() {
        return poolableClass;
    }

    public void setPoolableClass(Class<T> poolableClass) {
        this.poolableClass = poolableClass;
    }

    @SuppressWarnings("unchecked")
    public <C extends IPoolable> PoolSet<C> withType(Class<C> type) {
        // Compares Class identity, not assignability, so a subtype or supertype raises
        // ClassCastException. The unchecked cast relies on this equality.
        if (poolableClass == type) {
            return (PoolSet<C>) this;
        } else {
            throw new ClassCastException("Pool set has type " + poolableClass + " instead of " + type);
        }
    }

    public GenericObjectPoolConfig getConf() {
        return conf;
    }

    public void setConf(GenericObjectPoolConfig conf) {
        this.conf = conf;
    }
}
