/*
 * Builds the admin page that sets the portal's stored Polly-module properties beside the
 * properties the remote Polly service reports. When the Polly connection is enabled, a client is
 * borrowed from the pool and all remote properties are read into a name-to-value map. Any failure
 * in that step is logged and marks Polly as unavailable. The view also gets whether the stored
 * HTTP URL points to a local address.
 */
package org.cyberix.portal.admin.controller;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.polly.client.PollyClient;
import org.cyberix.polly.client.PropertyClient;
import org.cyberix.polly.grpc.PropertyProto;
import org.cyberix.portal.commons.PollyConnectionConfig;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.objectpool.polly.PollyPool;
import org.cyberix.portal.tools.UrlUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class PollyManageController {

  private static final Logger logger = LogManager.getFormatterLogger();

  private final PropertiesDao propertiesDao;
  private final PollyPool pollyPool;
  private final PollyConnectionConfig pollyConfig;

  public PollyManageController(PortalDatabase database,
                               PollyPool pollyPool, PollyConnectionConfig pollyConfig) {
    this.propertiesDao = database.getProperties();
    this.pollyPool = pollyPool;
    this.pollyConfig = pollyConfig;
  }

  @RequestMapping("/pollyManage.htm")
  public ModelAndView showPollyManage() {
    Map<String, ?> localProperties = propertiesDao.getProperties(Module.POLLY).getValues();
    Map<String, String> remoteProperties = new HashMap<>();
    // Stays true when the connection is disabled, so the flag alone does not separate "disabled"
    // from "reachable"; remoteProperties is then empty.
    boolean pollyAvailable = true;
    if (pollyConfig.isEnabled()) {
      try {
        @SuppressWarnings("unchecked")
        PollyClient pollyClient = pollyPool.borrowObject();
        PropertyClient propertyClient = pollyClient.getPropertyClient();
        try {
          // Collectors.toMap throws on a duplicate property name, which the outer catch turns into
          // pollyAvailable = false.
          remoteProperties.putAll(propertyClient.getAll().stream().collect(
              Collectors.toMap(PropertyProto::getName, PropertyProto::getValue)));
        } finally {
          // Returning in finally keeps a failed getAll from leaking the pooled client; if
          // borrowObject itself throws, there is nothing to return and this is skipped.
          pollyPool.returnObject(pollyClient);
        }
      } catch (Exception e) {
        logger.error("Failed to retrieve remote properties from Polly", e);
        pollyAvailable = false;
      }
    }
    String pollyUrl = (String) localProperties.get(PollyProperties.HTTP_URL.getName());
    // An unset URL gives false without calling isLocalAddress.
    boolean isLocalhost = pollyUrl != null && UrlUtils.isLocalAddress(pollyUrl);
    return new ModelAndView("pollyManage")
        .addObject("localProperties", localProperties)
        .addObject("remoteProperties", remoteProperties)
        .addObject("pollyAvailable", pollyAvailable)
        .addObject("isLocalhost", isLocalhost);
  }
}
