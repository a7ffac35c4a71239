package org.cyberix.portal.objectpool.ted;

import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.http.client.HttpClient;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.softwlc.ted.client.TedClient;
import org.springframework.web.client.RestTemplate;

/**
 * Pool factory of TED clients, built from the TED module properties.
 */
public interface TedClientFactory extends PooledObjectFactory<TedClient>, Reconfigurable {

    HttpClient getHttpClient();

    RestTemplate getRestTemplate();

}
