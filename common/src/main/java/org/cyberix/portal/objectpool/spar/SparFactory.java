/*
 * Contract for a reconfigurable source of SPAR clients, exposing the current client, the enabled
 * flag, a pooled HTTP client and a template customizer hook.
 */
package org.cyberix.portal.objectpool.spar;

import org.apache.http.client.HttpClient;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.objectpool.spar.client.SparClient;
import org.springframework.boot.web.client.RestTemplateCustomizer;

public interface SparFactory extends Reconfigurable {

    HttpClient getHttpClient();

    boolean getEnabled();

    SparClient getSparClient();

    void setCustomizer(RestTemplateCustomizer restTemplateCustomizer);

}
