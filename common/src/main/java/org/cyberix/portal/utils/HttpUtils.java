package org.cyberix.portal.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.exception.CyberixException;

/**
 * Вспомогательные функции для https запросов к внешним сервисам
 */
public final class HttpUtils {

  /**
   * Formatter logger: messages use printf-style placeholders, not {}.
   */
  private static final Logger logger = LogManager.getFormatterLogger(HttpUtils.class);

  private HttpUtils() {
  }


  /**
   * Возвращает {@link PoolingHttpClientConnectionManager} для запуска https подключений
   *
   * @param maxConnectionsTotal -- параметр пула подключений регулирует максимальное количество одновременно открытых подключений
   * @param sslContext -- sslContext, в котором содержится ключ и сертификат для отправки запроса
   * @return -- {@link PoolingHttpClientConnectionManager}
   */
  public static PoolingHttpClientConnectionManager getHttpClientConnectionManager(
      int maxConnectionsTotal, SSLContext sslContext) {

    PoolingHttpClientConnectionManager connManager;

    // Without an SSL context the manager uses HttpClient's default socket factories, so https
    // still works but with the JVM's default trust and no client key.
    if (sslContext == null) {

      connManager = new PoolingHttpClientConnectionManager();

    } else {

      // DefaultHostnameVerifier still checks the server host name against its certificate; only
      // the key material comes from the given context.
      SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
          new DefaultHostnameVerifier());

      // A custom registry replaces the default one, so plain http must be registered here too or
      // such connections could not be opened.
      Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
          .<ConnectionSocketFactory>create()
          .register("https", sslsf)
          .register("http", new PlainConnectionSocketFactory())
          .build();

      connManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
    }

    // The per-route limit equals the total so one service may use the whole pool; the library
    // default per route is only 2.
    connManager.setMaxTotal(maxConnectionsTotal);
    connManager.setDefaultMaxPerRoute(maxConnectionsTotal);

    return connManager;
  }


  /**
   * Настройка аутентификации для запроса к сервису
   *
   * @param container -- пакет ключей сертификатов для аутентификации на сервисе
   * @param password -- пароль для того, чтобы открыть пакет ключей сертификатов
   * @return -- SSLContext для использования в подключении к сервису по https
   */
  public static SSLContext getSSLContext(byte[] container, String password) throws Exception {
    // A missing container or password yields null, which getHttpClientConnectionManager takes as
    // "no client certificate".
    if (container == null) {
      return null;
    }
    if (password == null) {
      return null;
    }
    // The same password opens the PKCS12 container and unlocks the private keys inside it.
    char[] containerPassword = password.toCharArray();
    String containerType = "PKCS12";
    KeyStore keyStore = keyStore(container, containerPassword, containerType);

    SSLContext sslContext;
    try {
      sslContext = SSLContextBuilder.create()
          .loadKeyMaterial(keyStore, containerPassword)
          .build();
    } catch (Exception e) {
      // Logged here before rethrowing; container load errors arrive wrapped in CyberixException from
      // keyStore and are not logged there.
      logger.error("Failed to create SSL context", e);
      throw e;
    }
    return sslContext;
  }


  /**
   * Возвращает настроенный {@link CloseableHttpClient} http клиент для https запросов
   *
   * @param connManager -- пул соединений
   * @param connectionTimeout -- сколько ждать подключений
   * @return -- {@link CloseableHttpClient}
   */
  public static CloseableHttpClient getHttpClient(
      PoolingHttpClientConnectionManager connManager,
      int connectionTimeout) {

    // One value drives the connect, pool-lease and socket read timeouts, in milliseconds; 0 means
    // wait indefinitely.
    RequestConfig requestConfig = RequestConfig.custom()
        .setConnectTimeout(connectionTimeout)
        .setConnectionRequestTimeout(connectionTimeout)
        .setSocketTimeout(connectionTimeout)
        .build();

    HttpClientBuilder httpClientBuilder = HttpClientBuilder.create()
        .setConnectionManager(connManager)
        .setDefaultRequestConfig(requestConfig)
        .disableAutomaticRetries(); //Автоматически не будет повторять запрос.

    return httpClientBuilder.build();
  }


  /**
   * Загружает ключи из контейнера в пакет
   *
   * @param container -- исходный контейнер данных (сертификаты, ключи)
   * @param password -- пароль для контейнера (пакета)
   * @param containerType -- тип упаковки контейнера
   * @return KeyStore -- пакет
   * @throws CyberixException -- ошибку, если не удалось упаковать
   */
  public static KeyStore keyStore(byte[] container, char[] password, String containerType)
      throws CyberixException {
    try {

      // An unknown type, broken data or wrong password all end up as CyberixException with the cause
      // kept.
      KeyStore keyStore = KeyStore.getInstance(containerType);
      try (InputStream in = new ByteArrayInputStream(container)) {
        keyStore.load(in, password);
      }
      return keyStore;
    } catch (Exception e) {
      throw new CyberixException(e);
    }
  }
}
