/*
 * Contract for getting the SMART client, its HTTP client and its enabled flag. It also inherits
 * reconfigure from Reconfigurable, so the client can be rebuilt from the current settings.
 */
package org.cyberix.portal.objectpool.smart;

import org.apache.http.client.HttpClient;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.objectpool.smart.client.SmartClient;
import org.springframework.boot.web.client.RestTemplateCustomizer;

public interface SmartFactory extends Reconfigurable {

  HttpClient getHttpClient();

  boolean getEnabled();

  SmartClient getSmartClient();

  void setCustomizer(RestTemplateCustomizer restTemplateCustomizer);

}
