package org.cyberix.portal.admin.auth.sso;

/**
 * Сервис аутентификации для SSO.
 */

public enum SsoProvider {
    /**
     * Lowercase names; KeyCloakSsoAuthorization activates when sso.provider equals keycloak,
     * ignoring case.
     */
    rtk,
    keycloak
}
