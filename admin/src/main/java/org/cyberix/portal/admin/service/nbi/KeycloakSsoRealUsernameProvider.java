/*
 * Provides the NBI real username when Keycloak SSO is active. Non-SSO users get their login name,
 * and SSO users get their access token value, refreshed first if it has expired. A successful
 * refresh stores the new token pair in the security context before returning. A failed refresh
 * logs the user out with AccessDeniedException.
 */
package org.cyberix.portal.admin.service.nbi;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.admin.auth.sso.AccessToken;
import org.cyberix.portal.admin.auth.sso.SsoUtils;
import org.cyberix.portal.admin.auth.sso.strategies.KeyCloakSsoAuthorization;
import org.cyberix.portal.admin.auth.sso.strategies.SsoAuthorization;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnBean(KeyCloakSsoAuthorization.class)
public class KeycloakSsoRealUsernameProvider implements NbiRealUsernameProvider {

    private final SsoAuthorization ssoAuthorization;

    /**
     * Created directly, so it is available whether or not the conditional
     * DefaultRealUsernameProvider bean is registered.
     */
    private final DefaultRealUsernameProvider defaultRealUsernameProvider = new DefaultRealUsernameProvider();

    public KeycloakSsoRealUsernameProvider(SsoAuthorization ssoAuthorization) {
        this.ssoAuthorization = ssoAuthorization;
    }

    @Override
    public String getNbiRealUsername(UserBean userBean) throws AccessDeniedException {
        if (!userBean.isSSO()) {
            return defaultRealUsernameProvider.getNbiRealUsername(userBean);
        }

        AccessToken accessToken = userBean.getAccessToken();
        // The refresh token is used only once the access token has expired; an unexpired token is
        // returned as it is.
        if (SsoUtils.hasTokenExpired(accessToken)) {
            Optional<Pair<AccessToken, String>> refreshedTokenPairOpt =
                    ssoAuthorization.getRefreshedAccessTokenPair(userBean.getRefreshToken());
            if (!refreshedTokenPairOpt.isPresent()) {
                SecurityContextHolder.getContext().setAuthentication(null);
                throw new AccessDeniedException("Session expired. Re-authentication required");
            }
            Pair<AccessToken, String> refreshedTokenPair = refreshedTokenPairOpt.get();
            // Stored before returning, so later calls see the fresh access token instead of
            // refreshing again.
            UserBeanSecurityContext.updateUserTokens(refreshedTokenPair);
            AccessToken newAccessToken = refreshedTokenPair.getLeft();
            return newAccessToken.getValue();
        }

        return accessToken.getValue();
    }

}
