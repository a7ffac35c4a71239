package org.cyberix.portal.core.property.values;

/**
 * Окружение Sber ID. Both addresses are read from the system properties named by the constant
 * ({@code <prefix>.auth.uri}, {@code <prefix>.api.url}), with the public addresses as defaults,
 * so they can point at a local stand-in.
 */
public enum SberIdEnvironment {
    TEST("cyberix.sberid.test", "//online.sberbank.ru/CSAFront/oidc/authorize.do", "https://dev.api.sberbank.ru/"),
    PRODUCTION("cyberix.sberid.production", "//online.sberbank.ru/CSAFront/oidc/authorize.do", "https://api.sberbank.ru/");

    private final String propertyPrefix;
    private final String authUri;
    private final String apiBaseUri;

    SberIdEnvironment(String propertyPrefix, String authUri, String apiBaseUri) {
        this.propertyPrefix = propertyPrefix;
        this.authUri = authUri;
        this.apiBaseUri = apiBaseUri;
    }

    /**
     * Authorization endpoint as a scheme-relative reference ("//host/path"); the caller adds the
     * https scheme.
     */
    public String getAuthUri() {
        return System.getProperty(propertyPrefix + ".auth.uri", authUri);
    }

    /** Base URI of the token and user info calls. */
    public String getApiBaseUri() {
        return System.getProperty(propertyPrefix + ".api.url", apiBaseUri);
    }
}
