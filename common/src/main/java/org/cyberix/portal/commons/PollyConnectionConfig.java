package org.cyberix.portal.commons;

import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.PollyProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Настройки подключения к веб-интерфейсу сервиса опросов Polly, read from the POLLY module when
 * created and on {@link #reconfigure()}. Polly's pages are reached at its HTTP URL or, with proxy
 * pass on, at {@value #PROXY_PATH} on the host the user sees, and are given a token signed with
 * the module secret (HMAC256).
 */
@Component
public class PollyConnectionConfig implements Reconfigurable {

    private static final String PROXY_PATH = "/polly/";

    private final PropertiesDao propertiesDao;

    private volatile boolean enabled;
    private volatile boolean proxyEnabled;
    private volatile String httpUrl;
    private volatile String secret;

    public PollyConnectionConfig(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
        reconfigure();
    }

    @Override
    public void reconfigure() {
        Values properties = propertiesDao.getProperties(Module.POLLY);
        enabled = properties.getOrDefault(PollyProperties.ENABLED);
        proxyEnabled = properties.getOrDefault(PollyProperties.PROXY_PASS);
        httpUrl = properties.getOrDefault(PollyProperties.HTTP_URL);
        secret = properties.getOrDefault(PollyProperties.SECRET);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * The proxied address of Polly's pages, or null without proxy pass.
     *
     * @param baseUrl адрес портала, каким его видит пользователь; null - адрес запроса
     */
    @Nullable
    public String getProxyUrl(@Nullable String baseUrl, HttpServletRequest request) {
        return proxyEnabled ? URI.create(baseUrl != null ? baseUrl : request.getRequestURL().toString())
                .resolve(PROXY_PATH).toString() : null;
    }

    /**
     * The poll page for a user, who is sent there with the token.
     */
    public String getIndexUrl(@Nullable String baseUrl, HttpServletRequest request) {
        return getPollyUrl(baseUrl, request);
    }

    public String getDemoUrl(HttpServletRequest request) {
        return getPollyUrl(null, request) + "demo";
    }

    /**
     * A template with the poll "{id}".
     */
    public String getDownloadStatisticsUrl(HttpServletRequest request) {
        return getPollyUrl(null, request) + "{id}/statistics";
    }

    /**
     * A template with the image "{id}".
     */
    public String getDownloadImageUrl(HttpServletRequest request) {
        return getPollyUrl(null, request) + "img/{id}";
    }

    public String getUploadImageUrl(HttpServletRequest request) {
        return getPollyUrl(null, request) + "img";
    }

    public String signToken(JWTCreator.Builder tokenBuilder) {
        return tokenBuilder.sign(Algorithm.HMAC256(secret));
    }

    /**
     * Polly's base address, ending with "/".
     */
    private String getPollyUrl(@Nullable String baseUrl, HttpServletRequest request) {
        String url = proxyEnabled ? getProxyUrl(baseUrl, request) : httpUrl;
        return url.endsWith("/") ? url : url + "/";
    }
}
