/*
 * Builds pooled TED clients for Apache Commons Pool from settings stored under the TED module in
 * the portal database. initialize reads the enabled flag, base URL, timeout and connection limit
 * into volatile fields, and reconfigure simply reruns it. create turns the current values into
 * either a client over a freshly built RestTemplate or a DisabledTedClient. validateObject
 * compares each client's creation time with the last reconfiguration, so a validating pool drops
 * clients made under old settings and destroyObject releases them.
 */
package org.cyberix.portal.objectpool.ted;

import java.util.Collections;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.softwlc.ted.client.TedClient;
import org.cyberix.softwlc.ted.client.TedClientImpl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInitializer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

@Component
public class TedClientFactoryImpl extends BasePooledObjectFactory<TedClient> implements Reconfigurable,
    TedClientFactory {

  private static final Logger logger = LogManager.getFormatterLogger(TedClientFactoryImpl.class);

  /**
   * Kept from the database so every reconfigure can re-read the TED settings.
   */
  private final PropertiesDao propertiesDao;

  /**
   * The settings fields are volatile so values written by reconfigure are seen by pool threads
   * calling create.
   */
  private volatile boolean enabled;

  private volatile String url;
  /**
   * millis
   */
  private volatile int connectionTimeout;

  private volatile int maxTotalConnections;

  /**
   * millis
   */
  private volatile long lastReconfigured;

  /**
   * Settings are read at construction, so clients can be created before any reconfigure.
   */
  public TedClientFactoryImpl(PortalDatabase database) {
    propertiesDao = database.getProperties();
    initialize();
  }

  public void initialize() {
    logger.debug("Initializing Ted client factory");
    final Values properties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.TED);
    enabled = properties.getOrDefault(TedProperties.ENABLED);
    url = properties.getOrDefault(TedProperties.API_URL);
    // The stored timeout is in seconds; a value of 5 becomes 5000 ms.
    connectionTimeout = properties.getOrDefault(TedProperties.CONNECTION_TIMEOUT) * 1000;
    maxTotalConnections = properties.getOrDefault(TedProperties.MAX_TOTAL_CONNECTIONS);
    // Stamped after the new settings are read. Both lastReconfigured and the pool's creation times
    // are in milliseconds, so validateObject can compare them directly.
    lastReconfigured = System.currentTimeMillis();
  }

  @Override
  public HttpClient getHttpClient() {
    // Every call builds its own connection manager, so each pooled client has a separate
    // connection pool of up to maxTotalConnections.
    final PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
    connManager.setMaxTotal(maxTotalConnections);
    // The per-route limit equals the total, so all connections can go to the single TED host.
    connManager.setDefaultMaxPerRoute(maxTotalConnections);
    // One value bounds connecting, waiting for a pooled connection and reading from the socket.
    final RequestConfig.Builder configBuilder = RequestConfig.custom()
        .setConnectTimeout(connectionTimeout)
        .setConnectionRequestTimeout(connectionTimeout)
        .setSocketTimeout(connectionTimeout);
    // Automatic retries are disabled, so a failed request is not resent by the HTTP client.
    return HttpClientBuilder.create()
        .setConnectionManager(connManager)
        .setDefaultRequestConfig(configBuilder.build())
        .disableAutomaticRetries()
        .build();
  }

  @Override
  public RestTemplate getRestTemplate() {
    HttpComponentsClientHttpRequestFactory requestFactory =
        new HttpComponentsClientHttpRequestFactory(getHttpClient());
    final RestTemplate restTemplate = new RestTemplate(requestFactory);
    // Relative request paths are resolved against the configured TED base URL.
    restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(url));
    // Replacing all converters with the Jackson one means bodies are read and written only as
    // JSON.
    restTemplate.setMessageConverters(Collections.singletonList(
        new MappingJackson2HttpMessageConverter()
    ));
    // Adds an Accept: application/json header to every request before it is sent.
    final ClientHttpRequestInitializer initializer = request -> {
      final HttpHeaders headers = request.getHeaders();
      headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    };
    restTemplate.setClientHttpRequestInitializers(Collections.singletonList(initializer));
    return restTemplate;
  }

  @Override
  public TedClient create() {
    // The enabled flag is fixed into each client at creation; switching it takes effect only as
    // old clients fail validation and are replaced.
    return enabled ? new TedClientImpl(getRestTemplate()) : new DisabledTedClient();
  }

  @Override
  public void destroyObject(PooledObject<TedClient> p) {
    // Releases the resources held by the pooled client when the pool evicts it.
    p.getObject().destroy();
  }

  @Override
  public PooledObject<TedClient> wrap(TedClient tedClient) {
    return new DefaultPooledObject<>(tedClient);
  }

  /**
   * The comparison is strict: with lastReconfigured at 1000 ms, a client created at 1000 ms is
   * rejected and one created at 1001 ms is kept.
   */
  @Override
  public boolean validateObject(PooledObject<TedClient> p) {
    // A client is valid only if it was created after the last reconfiguration.
    return lastReconfigured < p.getCreateTime();
  }

  @Override
  public void reconfigure() {
    initialize();
  }
}
