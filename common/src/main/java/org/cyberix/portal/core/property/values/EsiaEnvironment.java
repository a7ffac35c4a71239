package org.cyberix.portal.core.property.values;

/**
 * Окружение ЕСИА. The service address is read from the system property named by the constant
 * (e.g. {@code -Dcyberix.esia.test.url=http://localhost:8090}), with the public address as
 * default.
 */
public enum EsiaEnvironment {
    TEST("cyberix.esia.test.url", "https://esia-portal1.test.gosuslugi.ru"),
    PRODUCTION("cyberix.esia.production.url", "https://esia.gosuslugi.ru");

    private final String urlProperty;
    private final String defaultUrl;

    EsiaEnvironment(String urlProperty, String defaultUrl) {
        this.urlProperty = urlProperty;
        this.defaultUrl = defaultUrl;
    }

    /** Scheme and authority, without a trailing slash. */
    public String getRootUrl() {
        return System.getProperty(urlProperty, defaultUrl);
    }
}
