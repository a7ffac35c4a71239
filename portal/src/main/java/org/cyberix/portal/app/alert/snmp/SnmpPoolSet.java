/*
 * Builds one pool of SNMP clients for each SNMP alert destination stored in the alert properties.
 * The constructor only takes the properties DAO and sets the pooled class and pool configuration.
 * The container then calls init, which reads the destination list once and registers the pools, so
 * destinations added later get no pool until the bean is created again.
 */
package org.cyberix.portal.app.alert.snmp;

import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlertProperties;
import org.cyberix.portal.core.property.values.AlertDestType;
import org.cyberix.portal.core.property.values.AlertDestination;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.objectpool.PoolSet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class SnmpPoolSet extends PoolSet<SnmpClient> {

  private final static Logger logger = LogManager.getFormatterLogger(SnmpPoolSet.class);

  /** Dao для properties. */
  private final PropertiesDao propertiesDao;

  /**
   * Конструктор.
   *
   * @param portalDatabase база портала
   * @param conf конфигурация
   */
  @Autowired
  public SnmpPoolSet(final PortalDatabase portalDatabase, final SnmpPoolSetConfig conf) {
    this.propertiesDao = portalDatabase.getProperties();
    setPoolableClass(SnmpClient.class);
    setConf(conf);
  }

  @PostConstruct
  public void init() throws CyberixException {
    try {
      final Values alertProperties = propertiesDao.getProperties(Module.ALERT);
      List<AlertDestination> alertDestinations =
          alertProperties.getOrDefault(AlertProperties.DESTINATIONS);
      for (int i = 0; i < alertDestinations.size(); i++) {
        AlertDestination alertDest = alertDestinations.get(i);
        if (alertDest.getType() == AlertDestType.SNMP) {
          // The pool key is the entry's index in the full destination list, not a count of SNMP
          // entries: if entry 0 is not SNMP and entries 1 and 2 are, the keys are "1" and "2".
          // Each pool gets a single-entry map holding the destination under "destination".
          addPool(String.valueOf(i), Collections.singletonMap("destination", alertDest));
        }
      }

    } catch (final Exception e) {
      // Any failure, including a missing destinations value or a failing pool, is logged and
      // rethrown as a localized error with code 6014, so bean creation fails.
      logger.error("Could not init " + getClass().getName(), e);
      throw new LocalizedException(
          6014, e, "Failed to init SnmpPool", "snmp.init.error");
    }
  }
}
