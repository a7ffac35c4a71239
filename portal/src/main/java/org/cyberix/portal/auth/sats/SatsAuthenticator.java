/*
 * Authenticates hotspot users against the SATS service over HTTP and keeps a cache of the users it
 * returns, keyed by hotspot key. Settings come from the SATS property module, read in the
 * constructor and again on each reconfigure call. Reconfigure rebuilds the pooled HTTP client and
 * replaces the URL, NAS id and secret that every request uses. getUserByMac answers from the cache
 * when the stored router MAC matches; otherwise it posts to /auth and caches the reply.
 * authenticate posts to /auth/add and, on success, marks an already cached user as granted access.
 * Both requests share the body fields filled by setBasicAuthParams.
 */
package org.cyberix.portal.auth.sats;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.Reconfigurable;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.SatsException;
import org.cyberix.portal.object.HotspotKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/**
 * Класс для аутентификации клиента на сервере АСА (САТС)
 */
@Service
public class SatsAuthenticator implements Reconfigurable {
    private static final Logger logger = LogManager.getFormatterLogger(SatsAuthenticator.class);

    /**
     * Kept so that reconfigure can reread the SATS settings after construction.
     */
    private final PropertiesDao propertiesDao;
    /**
     * The NAS id, secret and base URL are replaced together by reconfigure and copied into every
     * request body; url also prefixes the /auth and /auth/add endpoints.
     */
    private String nasId;
    private String nasSecret;
    private String url;

    /**
     * An entry counts as a hit only when its router MAC matches the one asked for; see
     * getUserFromCache.
     */
    private final Cache<HotspotKey, SatsUser> satsMacCache;

    /**
     * Not final because reconfigure swaps in a new template and destroys the old one's request
     * factory.
     */
    private RestTemplate restTemplate;

    /**
     * Конструктор. Производит инициализацию кеша sats, основываясь на значении из конфига.
     *
     * @param database {@link PortalDatabase} экземпляр интерфейса Portal Database
     * @param cacheManager {@link CacheManager} для хранения кешированных значений
     */
    @Autowired
    public SatsAuthenticator(PortalDatabase database, CacheManager cacheManager) {
        this.propertiesDao = database.getProperties();
        this.satsMacCache = cacheManager.getCache("satsMacCache");

        // Must run after the DAO and cache are set: it builds the first RestTemplate and loads
        // url, nasId and nasSecret, and until then restTemplate is null.
        reconfigure();
    }

    /**
     * Переинициализирует SATS, если переданы новые настройки
     */
    @Override
    public void reconfigure() {
        Values values = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.SATS);

        // One value serves as the connect timeout, the wait for a pooled connection and the socket
        // read timeout, all in milliseconds as HttpClient expects.
        int connectionTimeout = values.getOrDefault(SatsProperties.CONNECTION_TIMEOUT);
        int maxConnectionsTotal = values.getOrDefault(SatsProperties.MAX_CONNECTIONS);

        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(maxConnectionsTotal);
        // The per-route limit equals the total, so every pooled connection may go to the single
        // SATS host.
        connManager.setDefaultMaxPerRoute(maxConnectionsTotal);

        RequestConfig.Builder configBuilder = RequestConfig.custom()
                .setConnectTimeout(connectionTimeout)
                .setConnectionRequestTimeout(connectionTimeout)
                .setSocketTimeout(connectionTimeout);

        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(configBuilder.build())
                .build();

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

        // The new template is published before the old factory is destroyed, so later calls use
        // the new pool; a failure while closing the old one is only logged and does not undo the
        // switch.
        RestTemplate previousTemplate = restTemplate;
        restTemplate = new RestTemplate(requestFactory);
        if (previousTemplate != null
                && previousTemplate.getRequestFactory() instanceof HttpComponentsClientHttpRequestFactory) {
            try {
                ((HttpComponentsClientHttpRequestFactory) previousTemplate.getRequestFactory()).destroy();
            } catch (Exception e) {
                logger.error(e);
            }
        }

        url = values.get(SatsProperties.URL);
        nasId = values.get(SatsProperties.NAS_ID);
        nasSecret = values.get(SatsProperties.NAS_SECRET);
    }

    /**
     * Поиск пользователя в кэше, при отсутствии осуществляется post запрос на сервер АСА (САТС)
     *
     * @return {@link SatsUser}
     */
    @Nullable
    public SatsUser getUserByMac(
            HotspotKey hotspotKey,
            String routerMac
    ) throws CyberixException {
        // Проверяем наличие пользователя в кэше локальном
        SatsUser user = getUserFromCache(hotspotKey, routerMac);
        // A cache hit skips the network call, so the result reflects the last /auth reply stored
        // for this hotspot key and router, plus any update made by authenticate.
        if (user != null) {
            logger.debug("Returning cached user: %s", user);
            return user;
        }
        SatsRequestBody requestBody = new SatsRequestBody();
        setBasicAuthParams(requestBody, hotspotKey, routerMac);

        logger.debug("Sending request to SATS: %s", requestBody.toString());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        HttpEntity<SatsRequestBody> httpRequest = new HttpEntity<>(requestBody, headers);

        StopWatch watch = StopWatch.createStarted();
        try {
            // Posts the JSON body to url + "/auth" and binds the reply straight to SatsUser.
            ResponseEntity<SatsUser> response = restTemplate.postForEntity(
                    url + "/auth",
                    httpRequest,
                    SatsUser.class
            );

            // Success codes other than 200, such as 201 or 204, count as errors; this
            // SatsException is rethrown to the caller, unlike other failures.
            if (!response.getStatusCode().equals(HttpStatus.OK)) {
                throw new SatsException("Error during Sats API method call");
            }

            user = response.getBody();
            // The router MAC is stamped on the user here because getUserFromCache compares against
            // it on later lookups.
            user.setRouterMac(routerMac);
            // The user is cached only after a 200 reply; failed calls leave the cache untouched.
            registerUserInCache(hotspotKey, user);

            logger.debug("SATS response: %s", user.toString());

        } catch (SatsException e) {
            logger.error(e);
            throw e;
        } catch (Exception e) {
            // Any other exception, such as a timeout or a RestTemplate error for a 4xx or 5xx
            // status, is logged and becomes a null result instead of an error.
            user = null;
            logger.error(e);
        } finally {
            // The timing is logged in finally, so failed and rethrown calls are measured too.
            watch.stop();
            logger.debug("SATS request finished in %s", watch.toString());
        }
        return user;
    }

    /**
     * Запрос на провязку mac-адреса пользователя
     *
     * @param hotspotKey идентификатор пользователя
     * @param routerMac mac-адрес роутера
     * @param authType {@link SatsCode}
     * @param authKey может быть didType, fanId или номером телефона
     * @param fanId опциональный параметр для fanId логина
     * @param phoneNumber опциональный параметр для esia логина
     * @param userName опциональный параметр для esia логина
     * @throws CyberixException при проблемах с обращением к API АСА (САТС)
     */
    public void authenticate(
            HotspotKey hotspotKey,
            String routerMac,
            SatsCode authType,
            String authKey,
            @Nullable String fanId,
            @Nullable String phoneNumber,
            @Nullable String userName
    ) throws CyberixException {
        SatsRequestBody requestBody = new SatsRequestBody();
        setBasicAuthParams(requestBody, hotspotKey, routerMac);

        // The enum's numeric code is sent as a string; for example, FAN_ID becomes "16".
        requestBody.setAuthTypeId(authType.getCode().toString());
        requestBody.setAuthKey(authKey);
        // fanId is sent only when present, and it is also what gets cached as the auth key below.
        if (fanId != null){
            requestBody.setFanId(fanId);
        }

        // Phone and name are sent only for ESIA, even when they are null; for other types the
        // arguments are ignored.
        if (authType == SatsCode.ESIA) {
            requestBody.setEsiaPhone(phoneNumber);
            requestBody.setEsiaName(userName);
        }

        logger.debug("Sending request to SATS: %s", requestBody.toString());

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON_UTF8);
        HttpEntity<SatsRequestBody> httpRequest = new HttpEntity<>(requestBody, headers);

        StopWatch watch = StopWatch.createStarted();
        try {
            // Posts to /auth/add; the reply body is only logged and is never put into the cache.
            ResponseEntity<SatsUser> response = restTemplate.postForEntity(
                    url + "/auth/add",
                    httpRequest,
                    SatsUser.class
            );

            if (!response.getStatusCode().equals(HttpStatus.OK)) {
                throw new SatsException("Error during Sats API method call");
            }

            logger.debug("SATS response: %s", response.getBody().toString());

            // For example, fanId "A" with authKey "B" stores "A", and a null fanId stores "B";
            // nothing is stored if the user was not already cached for this router MAC.
            updateCachedUser(hotspotKey, routerMac, Optional.ofNullable(fanId).orElse(authKey), authType);

        } catch (Exception e) {
            // Every failure here is wrapped in CyberixException, including the status SatsException.
            // Unlike getUserByMac, this method never returns quietly on error.
            logger.error(e);
            throw new CyberixException(e);
        } finally {
            watch.stop();
            logger.debug("SATS request finished in %s", watch.toString());
        }
    }

    /**
     * Вспомогательный метод для заполнения тела запроса к API САТС.
     * Требуется для обоих типов запроса, указанных выше.
     */
    private void setBasicAuthParams(
            SatsRequestBody requestBody,
            HotspotKey hotspotKey,
            String routerMac
    ) {
        // These are the fields shared by /auth and /auth/add: the NAS credentials and base url
        // from the last reconfigure, the client MAC and SSID from the hotspot key, and the router
        // MAC as the access point MAC.
        requestBody.setNasId(nasId);
        requestBody.setNasSecret(nasSecret);
        requestBody.setUserMac(hotspotKey.getMac());
        requestBody.setApMac(routerMac);
        requestBody.setSsid(hotspotKey.getSsid().getName());
        requestBody.setUrl(url);
    }

    /**
     * Returns the cached user only if it was stored for the same router MAC; for example, a user
     * cached via router A is a miss when asked for with router B, and the fresh /auth reply then
     * overwrites that entry.
     */
    @Nullable
    private SatsUser getUserFromCache(HotspotKey hotspotKey, String routerMac) {
        SatsUser user = satsMacCache.getIfPresent(hotspotKey);
        if (user != null && user.getRouterMac().equals(routerMac)) {
            return user;
        }
        return null;
    }

    /**
     * Overwrites any existing entry for the key, so one user is kept per hotspot key whatever the
     * router.
     */
    private void registerUserInCache(HotspotKey hotspotKey, SatsUser satsUser) {
        satsMacCache.put(hotspotKey, satsUser);
    }

    /**
     * Метод для обновления кэшированного {@link SatsUser} (ставит authKey и юр доступ).
     */
    private void updateCachedUser(HotspotKey hotspotKey, String routerMac, String authKey, SatsCode authTypeId) {
        // Only a cache hit for the same router MAC is updated; if the entry is missing, it stays
        // missing and the next getUserByMac asks SATS again.
        SatsUser user = getUserFromCache(hotspotKey, routerMac);
        if (user != null) {
            user.setAuthKey(authKey);
            user.setAuthTypeId(authTypeId);
            // Access is set to true locally after a 200 from /auth/add, without fetching the user
            // again.
            user.setAccess(true);
            // The object was already changed in place, and putting it again stores it under the
            // same key.
            registerUserInCache(hotspotKey, user);
        }
    }
}
