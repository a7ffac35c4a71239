/*
 * Decides where to send a user after login: to an internal redirect service configured for the
 * portal, or to a fallback page name. The configured URL is looked up through
 * ScheduledResourceSelector and probed with an HTTP HEAD request whose outcome is cached per URL.
 * It is then extended with a return URL back to the portal and the user's phone number. A step
 * that yields nothing falls back to the default: no configured URL, an unreachable service, a
 * blank phone or an unparseable base URL. Successful and failed URL builds are recorded through
 * AuthLogger.
 */
package org.cyberix.portal.app.util;

import com.github.benmanes.caffeine.cache.Cache;

import java.net.URISyntaxException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.pipeline.stages.PortalLoad;
import org.cyberix.portal.auth.MacStorage;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.ApSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.RouterSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Component
public class InternalRedirectProvider {
    private static final Logger log = LoggerFactory.getLogger(InternalRedirectProvider.class);

    /**
     * Served under the portal prefix, giving "/cyberix_portal/internal-redirect-return".
     */
    public static final String RETURN_PATH = "/internal-redirect-return";
    /**
     * Used both for the whole pool and for each route, so all 100 connections can serve probes to
     * one host.
     */
    private static final int TOTAL_CONNECTIONS_MAX = 100;
    /**
     * Applies to connecting, to leasing a pooled connection and to waiting for response data. A
     * probe on a cache miss therefore blocks for at most about 1.5 s in each of these phases.
     */
    private static final int CONNECTION_TIMEOUT = 1500; //millis
    private static final String DEFAULT_REDIRECT_URL = "tariffs";
    private final MacStorage macStorage;
    private final RestTemplate restTemplate;
    private final ScheduledResourceSelector resourceSelector;
    /**
     * Keyed by the full configured URL. It holds the probe outcome, false included, so a failing
     * service is not probed again while its entry remains in the cache.
     */
    private final Cache<String, Boolean> hostReachabilityCache;
    private final AuthLogger authLogger;

    public InternalRedirectProvider(MacStorage macStorage, ScheduledResourceSelector resourceSelector,
                                    AuthLogger authLogger, CacheManager cacheManager) {
        this.macStorage = macStorage;
        this.restTemplate = buildRestTemplate();
        this.resourceSelector = resourceSelector;
        this.hostReachabilityCache = cacheManager.getCache("internalRedirectCache");
        this.authLogger = authLogger;
    }

    /**
     * Получить URL на который может сделать веред вход в систему
     */
    @NotNull
    public String getRedirectUrl(@NotNull HttpServletRequest request) {
        return getRedirectUrl(request, DEFAULT_REDIRECT_URL);
    }

    @NotNull
    public String getDefaultRedirectUrl() {
        return DEFAULT_REDIRECT_URL;
    }

    /**
     * Получить URL на который может сделать веред вход в систему
     * @param defaultRedirectUrl используется в случае если вред вход не сконфигурирован или недоступен
     */
    @NotNull
    public String getRedirectUrl(@NotNull HttpServletRequest request, String defaultRedirectUrl) {

        RouterSession router = RouterSession.forHttpSession(request.getSession());
        Portal portal = PortalLoad.getPortal(request);
        // Each stage can empty the Optional: the selector returns null, the probe fails, or
        // buildRedirectUrl returns null. In each case the caller's defaultRedirectUrl is returned
        // unchanged.
        return Optional.ofNullable(resourceSelector.getRedirectUrl(portal, router, LinkName.REDIRECT_URL_INTERNAL))
                .filter(this::isUrlReachable)
                .map(url -> buildRedirectUrl(url, router, request))
                .orElse(defaultRedirectUrl);
    }


    private boolean isUrlReachable(@NotNull String url) {
        // Cache.get runs the probe only on a miss and stores its result. ResourceAccessException,
        // an I/O failure such as a timeout or refused connection, extends RestClientException, so
        // it must be caught first. The broader catch takes other client errors, such as an error
        // HTTP status. Both paths return false.
        return hostReachabilityCache.get(url, u -> {
            try {
                restTemplate.headForHeaders(u);
                return true;
            } catch (ResourceAccessException e) {
                log.error("Skipping internal redirect, cause {} is unavailable", u);
            } catch (RestClientException e) {
                log.error("Failed to check internal redirect service. Skipping internal redirect", e);
            }
            return false;
        });
    }

    @Nullable
    private String buildRedirectUrl(@NotNull String uriBase, @NotNull RouterSession router, @NotNull HttpServletRequest request) {

        // The phone comes from the user stored for this hotspot's MAC. A blank phone ends the
        // redirect with a logged PHONE_INCORRECT failure.
        HotspotKey hotspotKey = new HotspotKey(router);
        String userPhone = macStorage.getUserByMac(request, hotspotKey).getPhone();
        if (StringUtils.isBlank(userPhone)) {
            log.warn("User phone number is blank. Skipping internal redirect");
            authLogger.logFail(AuthLogger.Step.INTERNAL_REDIRECT, router, AuthLogger.Reason.PHONE_INCORRECT);
            return null;
        }

        String scheme = request.getScheme();
        String returnHost;
        int returnPort;
        // Access-point sessions come back through the NAS IP alias on the AP proxy port. Other
        // sessions come back to the host and port the current request arrived on. The scheme
        // always follows the current request.
        if (router.getRouter() == Router.ACCESS_POINT) {
            ApSession apSession = (ApSession) router;
            returnHost = apSession.getNasIpAlias();
            returnPort = EPCons.AP_PROXY_PORT;
        } else {
            returnHost = request.getServerName();
            returnPort = request.getServerPort();
        }

        // The path resolves to "/cyberix_portal/internal-redirect-return", the endpoint that
        // receives the user back.
        String returnUrl = new URIBuilder()
                .setScheme(scheme)
                .setHost(returnHost)
                .setPort(returnPort)
                .setPath(PortalUrlHelper.getPortalPathTo(RETURN_PATH))
                .toString();

        try {
            // setParameter replaces any parameter of the same name already in the base URL and
            // encodes the values. A base that already has phone=0 therefore ends up with the
            // user's phone once, and the return URL arrives percent-encoded. Success is logged
            // only after the URL is built.
            String redirectUrl = new URIBuilder(uriBase)
                    .setParameter("return_url", returnUrl)
                    .setParameter("phone", userPhone)
                    .toString();
            authLogger.logSuccess(AuthLogger.Step.INTERNAL_REDIRECT, router);
            return redirectUrl;
        } catch (URISyntaxException e) {
            log.error("Failed to build internal redirect url", e);
        }
        return null;
    }

    @NotNull
    private RestTemplate buildRestTemplate() {
        // Built once in the constructor and shared by all reachability probes.
        PoolingHttpClientConnectionManager connManager = new PoolingHttpClientConnectionManager();
        connManager.setMaxTotal(TOTAL_CONNECTIONS_MAX);
        connManager.setDefaultMaxPerRoute(TOTAL_CONNECTIONS_MAX);

        RequestConfig.Builder configBuilder = RequestConfig.custom()
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setConnectionRequestTimeout(CONNECTION_TIMEOUT)
                .setSocketTimeout(CONNECTION_TIMEOUT);

        CloseableHttpClient httpClient = HttpClientBuilder.create()
                .setConnectionManager(connManager)
                .setDefaultRequestConfig(configBuilder.build())
                .build();

        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);

        return new RestTemplate(requestFactory);
    }
}
