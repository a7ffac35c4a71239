/*
 * Checks whether an SSO access token should be treated as expired, measured against the UTC system
 * clock.
 */
package org.cyberix.portal.admin.auth.sso;

import java.time.Clock;
import java.time.Duration;

/**
 * Утилиты для работы с протоколом аутентификации по SSO JSON Web Token.
 */

public final class SsoUtils {

    private static final Clock CLOCK = Clock.systemUTC();

    private static final Duration MAX_BEFORE_EXPIRED_GAP_SECONDS = Duration.ofSeconds(60L);

    private SsoUtils() throws IllegalAccessException {
        throw new IllegalAccessException("Utility class can not be instantiated");
    }

    public static boolean hasTokenExpired(AccessToken accessToken) {
        if (accessToken == null) {
            return true;
        } else {
            // Treats a token as expired 60 seconds early: one expiring at second 1000 counts as
            // expired once the clock passes second 940.
            return CLOCK.instant().isAfter(accessToken.getExpiresAt().minus(MAX_BEFORE_EXPIRED_GAP_SECONDS));
        }
    }

}
