/*
 * Operations for authenticating hotspot users by password, by PMS credentials or by MAC, for
 * authorizing an authenticated user on a request, and for tracking which user is authenticated
 * under each hotspot key.
 */
package org.cyberix.portal.auth;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.portal.app.Router;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.exception.SessionLimitExceedException;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryAttribute;
import org.jetbrains.annotations.NotNull;

public interface UserAuthenticator {

    /**
     * A failure to authorize is reported by throwing LocalizedException.
     */
    void authorize(@Nonnull HotspotUser user, @Nonnull HttpServletRequest request,
                   @Nonnull HttpServletResponse response)
            throws LocalizedException;

    HotspotUser authenticate(@Nonnull String userName, @Nonnull String password,
                             @Nonnull HotspotKey key,
                             @Nonnull Router router, @Nullable String ssid)
            throws CyberixException;

    HotspotUser authenticatePms(@NotNull String userName, @NotNull String password,
                                @NotNull HotspotKey key,
                                @NotNull Router router, @Nullable String previousDomain,
                                List<MercuryAttribute> commonAttr)
            throws CyberixException;

    /**
     * May return null, so callers must handle a MAC that resolves to no user.
     */
    @Nullable
    HotspotUser authenticateMac(HttpServletRequest request, @Nonnull HotspotKey key,
                                @Nullable String domain)
            throws CyberixException;

    void forgetMac(HotspotKey hotspotKey);

    void stubMac(HotspotKey hotspotKey);

    @Nullable
    HotspotUser getAuthenticatedUser(@Nonnull HotspotKey key);

    /**
     * Defined only through getAuthenticatedUser, so an implementation keeps both methods
     * consistent by overriding that one method.
     */
    default boolean isAuthenticated(@Nonnull HotspotKey key) {
        return getAuthenticatedUser(key) != null;
    }

    void updateAuthenticatedUser(@Nonnull HotspotUser user);

    /**
     * A breached session limit is reported by throwing SessionLimitExceedException rather than
     * through a return value.
     */
    void checkSimultaneousUse(@Nonnull HotspotUser user) throws SessionLimitExceedException;
}
