package org.cyberix.portal.core.property.values;

/**
 * Окружение Alfa ID. Both addresses are read from the system properties named by the constant
 * ({@code <prefix>.redirect.host}, {@code <prefix>.api.url}), with the public addresses as
 * defaults, so they can point at a local stand-in.
 */
public enum AlfaIdEnvironment {
    TEST("cyberix.alfaid.test", "sandbox.alfabank.ru", "https://sandbox.alfabank.ru"),
    PRODUCTION("cyberix.alfaid.production", "id.alfabank.ru", "https://baas.alfabank.ru");

    private final String propertyPrefix;
    private final String redirectHost;
    private final String apiBaseUri;

    AlfaIdEnvironment(String propertyPrefix, String redirectHost, String apiBaseUri) {
        this.propertyPrefix = propertyPrefix;
        this.redirectHost = redirectHost;
        this.apiBaseUri = apiBaseUri;
    }

    /** Host (and port, if any) the user is sent to for authorization over https. */
    public String getRedirectHost() {
        return System.getProperty(propertyPrefix + ".redirect.host", redirectHost);
    }

    /** Base URI of the token and user info calls. */
    public String getApiBaseUri() {
        return System.getProperty(propertyPrefix + ".api.url", apiBaseUri);
    }
}
