/*
 * Spring-managed pool settings for SNMP clients, applied once after construction and again
 * whenever reconfigure is called.
 */
package org.cyberix.portal.app.alert.snmp;

import javax.annotation.PostConstruct;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.cyberix.portal.commons.Reconfigurable;
import org.springframework.stereotype.Component;

/**
 * Pool config of the SNMP client pool.
 */
@Component
public class SnmpPoolSetConfig extends GenericObjectPoolConfig implements Reconfigurable {

    @PostConstruct
    public void initialize() {
        this.reconfigure();
    }

    @Override
    public void reconfigure() {
        // Each client is validated before it is borrowed. A borrow waits at most 5 seconds, and at
        // most 10 clients exist or stay idle.
        setTestOnBorrow(Boolean.TRUE);
        setMaxWaitMillis(5000L);
        setMaxIdle(10);
        setMaxTotal(10);
        setJmxNamePrefix("snmpPoolSetConfig");
    }

    @Override
    public String toString() {
        return "nbiClientPoolConfig [getMaxTotal()=" + getMaxTotal() + ", getMaxIdle()=" + getMaxIdle()
                + ", getMinIdle()=" + getMinIdle() + ", getMaxWaitMillis()=" + getMaxWaitMillis() + "]";
    }
}
