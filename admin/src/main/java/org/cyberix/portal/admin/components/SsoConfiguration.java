/*
 * Holds single sign-on settings that Spring injects from properties once at construction, and
 * exposes them through read-only getters. Every field is final, so the object never changes after
 * it is built. The constructor builds three URIs: the authentication and logout URLs share the
 * sso.auth scheme, host and port, while the API URL uses the sso.rest ones. Only sso.version has a
 * default ("1.0"). A missing value for any other property, or URI parts that do not form a valid
 * URI, stops the bean from being created.
 */
package org.cyberix.portal.admin.components;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public final class SsoConfiguration {

    private final boolean enabled;
    private final String version;
    private final URI ssoAuthUrl;
    private final URI ssoLogoutUrl;
    private final URI ssoApiUrl;
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String provider;
    private final boolean localLoginAllowed;

    public SsoConfiguration(@Value("${sso.enabled}") boolean enabled,
                            @Value("${sso.version:1.0}") String version,
                            @Value("${sso.auth.scheme}") String ssoAuthScheme,
                            @Value("${sso.auth.host}") String ssoAuthHost,
                            @Value("${sso.auth.port}") int ssoAuthPort,
                            @Value("${sso.auth.authentication_path}") String ssoAuthPath,
                            @Value("${sso.auth.logout_path}") String ssoLogoutPath,
                            @Value("${sso.rest.scheme}") String ssoRestScheme,
                            @Value("${sso.rest.host}") String ssoRestHost,
                            @Value("${sso.rest.port}") int ssoRestPort,
                            @Value("${sso.rest.sso_api_path}") String ssoApiPath,
                            @Value("${sso.params.client_id}") String clientId,
                            @Value("${sso.params.redirect_uri}") String redirectUri,
                            @Value("${sso.params.client_secret}") String clientSecret,
                            @Value("${sso.provider}") String provider,
                            @Value("${sso.local_login_allowed}") boolean localLoginAllowed) throws URISyntaxException {
        this.enabled = enabled;
        this.provider = provider;
        this.localLoginAllowed = localLoginAllowed;
        this.version = version;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        // The seven-argument URI constructor leaves user info, query and fragment empty and quotes
        // illegal path characters. It throws URISyntaxException when a scheme is given with a
        // relative path, so each configured path must start with a slash. A port of -1 leaves the
        // port out.
        this.ssoAuthUrl = new URI(ssoAuthScheme, null, ssoAuthHost, ssoAuthPort, ssoAuthPath, null, null);
        this.ssoApiUrl = new URI(ssoRestScheme, null, ssoRestHost, ssoRestPort, ssoApiPath, null, null);
        // Logout reuses the authentication scheme, host and port, so only ssoLogoutPath differs
        // between the two URLs.
        this.ssoLogoutUrl = new URI(ssoAuthScheme, null, ssoAuthHost, ssoAuthPort, ssoLogoutPath, null, null);
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns "1.0" when sso.version is not configured.
     */
    public String getVersion() {
        return version;
    }

    public URI getSsoAuthUrl() {
        return ssoAuthUrl;
    }

    public URI getSsoLogoutUrl() {
        return ssoLogoutUrl;
    }

    public URI getSsoApiUrl() {
        return ssoApiUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String getProvider() {
        return provider;
    }

    /**
     * This flag comes straight from sso.local_login_allowed. The class does not combine it with
     * isEnabled, so callers decide how the two settings interact.
     */
    public boolean isLocalLoginAllowed() {
        return localLoginAllowed;
    }
}
