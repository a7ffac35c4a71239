/*
 * Holds the shared bean-name strings so that definitions and lookups agree.
 */
package org.cyberix.portal.admin;

public final class EpcBeans {

    public static final String RADIUS_FACTORY = "radiusFactory";
    public static final String NBI_USER_CACHE_PROXY = "nbiUserCacheProxy";
    public static final String API_REQUEST_MATCHER = "apiRequestMatcher";
    public static final String METHOD_SECURITY_EXPRESSION_HANDLER = "methodSecurityExpressionHandler";

    private EpcBeans() {
        // Throwing here also blocks creating an instance through reflection.
        throw new UnsupportedOperationException();
    }
}
