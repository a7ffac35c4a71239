package org.cyberix.portal.core.property.values;

/**
 * Окружение платёжного шлюза Сбербанка. The service address is read from the system property
 * named by the constant (e.g. {@code -Dcyberix.sberbank.test.url=http://localhost:8090}), with the
 * public address as default.
 */
public enum SberbankEnvironment {
    TEST("cyberix.sberbank.test.url", "https://3dsec.sberbank.ru"),
    PRODUCTION("cyberix.sberbank.production.url", "https://securepayments.sberbank.ru");

    private final String urlProperty;
    private final String defaultUrl;

    SberbankEnvironment(String urlProperty, String defaultUrl) {
        this.urlProperty = urlProperty;
        this.defaultUrl = defaultUrl;
    }

    /** Scheme and authority, without a trailing slash. */
    public String getRootUrl() {
        return System.getProperty(urlProperty, defaultUrl);
    }
}
