/*
 * Reads the SMART module settings from the properties store and builds the SmartClient that the
 * rest of the portal uses. When the module is enabled, initialize wraps a pooled Apache HttpClient
 * in a RestTemplate with a base URL, an error handler, a JSON Accept header and optional basic
 * auth; when it is disabled, a shared no-op client is used instead. getSmartClient returns null
 * until initialize has run. reconfigure rebuilds the client from the current properties and then
 * destroys the one it replaced, and any customizer set beforehand is applied to each new
 * RestTemplate.
 */
package org.cyberix.portal.objectpool.smart;

import com.google.common.base.Strings;

import java.util.Collections;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SmartProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.objectpool.smart.client.SmartAccountStatusResponse;
import org.cyberix.portal.objectpool.smart.client.SmartClient;
import org.cyberix.portal.objectpool.smart.client.SmartClientImpl;
import org.cyberix.portal.objectpool.smart.error.handler.SmartRestTemplateErrorHandler;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestInitializer;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriBuilderFactory;

public class DefaultSmartFactory implements SmartFactory {

  private static final Logger logger = LogManager.getFormatterLogger(DefaultSmartFactory.class);

  private final PropertiesDao propertiesDao;
  /**
   * Used whenever the module is disabled. Its destroy does nothing, so reconfigure may destroy it
   * any number of times and reuse it afterwards.
   */
  private final SmartClient disabledClient = new DisabledHttpClient();

  /**
   * Replaced as a whole on each initialize. It is volatile so that threads calling getSmartClient
   * see the new instance after a reconfigure.
   */
  private volatile SmartClient smartClient;
  private boolean enabled;
  /**
   * Read only inside initialize, so setting it affects the next initialize or reconfigure, not the
   * current client.
   */
  private RestTemplateCustomizer restTemplateCustomizer;

  public DefaultSmartFactory(PortalDatabase database) {
    this.propertiesDao = database.getProperties();
  }

  @Override
  public boolean getEnabled() {
    return enabled;
  }

  @Override
  public SmartClient getSmartClient() {
    return smartClient;
  }

  @Override
  public void setCustomizer(RestTemplateCustomizer restTemplateCustomizer) {
    this.restTemplateCustomizer = restTemplateCustomizer;
  }

  @Override
  public HttpClient getHttpClient() {
    // Each call builds a new client with its own connection pool from the current settings.
    Values properties = propertiesDao.getProperties(Module.SMART);
    Integer maxTotalConnections = properties.getOrDefault(SmartProperties.MAX_TOTAL_CONNECTIONS);
    Integer connectionTimeoutSeconds = properties.getOrDefault(SmartProperties.CONNECTION_TIMEOUT);
    // The setting is in seconds and is converted to milliseconds; for example, 30 becomes 30000.
    // The same value is used for the connect, pool-lease and socket timeouts.
    Integer connectionTimeoutMillis = connectionTimeoutSeconds * 1000;
    return getHttpClient(connectionTimeoutMillis, maxTotalConnections);
  }

  @Override
  public void reconfigure() {
    // Releases the old client's connection pool after the new client has replaced it; the client is
    // null only before the first initialize().
    final SmartClient previous = smartClient;
    initialize();
    if (previous != null) {
      previous.destroy();
    }
  }

  public void initialize() {
    logger.debug("Initializing Smart client factory");
    final Values properties = propertiesDao.getProperties(Module.SMART);

    // Read again on every initialize, so turning the flag off through reconfigure swaps in
    // disabledClient.
    enabled = properties.getOrDefault(SmartProperties.ENABLED);
    if (enabled) {
      String url = properties.getOrDefault(SmartProperties.API_URL);
      HttpClient httpClient = getHttpClient();
      String username = properties.getOrDefault(SmartProperties.USERNAME);
      String password = properties.getOrDefault(SmartProperties.PASSWORD);
      RestTemplate restTemplate = getRestTemplate(url, httpClient, username, password);
      // Applied after the factory's own settings, so the customizer can override the base URL,
      // error handler or initializers.
      if (restTemplateCustomizer != null) {
        logger.info("Customize SMART rest template!");
        restTemplateCustomizer.customize(restTemplate);
      }
      smartClient = new SmartClientImpl(restTemplate);
    } else {
      smartClient = disabledClient;
    }
  }

  private CloseableHttpClient getHttpClient(Integer connectionTimeout,
                                            Integer maxTotalConnections) {
    // The per-route limit equals the total, so requests to the single API host can use the whole
    // pool. For example, a setting of 20 allows 20 concurrent connections.
    PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
    connManager.setMaxTotal(maxTotalConnections);
    connManager.setDefaultMaxPerRoute(maxTotalConnections);

    RequestConfig.Builder configBuilder = RequestConfig.custom()
        .setConnectTimeout(connectionTimeout)
        .setConnectionRequestTimeout(connectionTimeout)
        .setSocketTimeout(connectionTimeout);

    // Retries are disabled, so a failed request is reported to the caller once instead of being
    // sent again.
    return HttpClientBuilder.create()
        .setConnectionManager(connManager)
        .setDefaultRequestConfig(configBuilder.build())
        .disableAutomaticRetries()
        .build();
  }

  public RestTemplate getRestTemplate(String baseUrl, HttpClient httpClient,
                                      String username, String password) {
    HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
    RestTemplate restTemplate = new RestTemplate(requestFactory);
    // Relative paths such as the client's "/check/" are resolved against this base URL.
    restTemplate.setUriTemplateHandler(new DefaultUriBuilderFactory(baseUrl));
    restTemplate.setErrorHandler(new SmartRestTemplateErrorHandler());

    // Runs on every request. Basic auth is added only when both the username and the password are
    // non-empty, while the JSON Accept header is always set.
    ClientHttpRequestInitializer initializer = request -> {
      HttpHeaders headers = request.getHeaders();
      if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
        headers.setBasicAuth(username, password);
      }
      headers.setAccept(Collections.singletonList(MediaType.APPLICATION_JSON));
    };

    restTemplate.setClientHttpRequestInitializers(Collections.singletonList(initializer));

    return restTemplate;
  }

  /**
   * Answers every check with 204 No Content and no body, so callers get a null body whenever the
   * module is disabled.
   */
  static class DisabledHttpClient implements SmartClient {

    @Override
    public ResponseEntity<SmartAccountStatusResponse> checkUserAccountExists(String phone) {
      return ResponseEntity.noContent().build();
    }

    @Override
    public void destroy() {
    }

  }

}
