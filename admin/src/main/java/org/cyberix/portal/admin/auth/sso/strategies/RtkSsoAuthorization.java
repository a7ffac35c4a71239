/*
 * Shared base for RTK SSO providers, whose subclasses supply only an API version that is appended
 * to each endpoint URL. After sign-in, createUserBean fetches the user's RADIUS record by login
 * through the pooled NBI client and turns its reply attributes into access scopes and authorities,
 * taking the role from the first role-priority entry. Token refresh is not supported for this
 * provider.
 */
package org.cyberix.portal.admin.auth.sso.strategies;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.auth.sso.AccessToken;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.metrics.sso.SsoMetrics;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthRolePrio;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthUser;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttr;
import org.springframework.security.core.GrantedAuthority;

public abstract class RtkSsoAuthorization extends SsoAuthorization {

    private static final Logger logger = LogManager.getLogger(RtkSsoAuthorization.class);

    public static final String TOKEN_ACTION = "getToken";

    public static final String USER_INFO_ACTION = "getUserInfo";

    /**
     * The field initializer runs after the superclass constructor, so it captures whatever
     * clientId holds once that constructor returns.
     */
    protected final String clientIdKey = "id_app_" + clientId;

    protected RtkSsoAuthorization(SsoConfiguration ssoConfiguration, SsoMetrics ssoMetrics) {
        super(ssoConfiguration, ssoMetrics);
    }

    protected abstract String getVersion();

    @Override
    public String getUrlForAction(final String action) {
        // With version v1, the token action resolves to <ssoApiUrl>/getToken/v1.
        return ssoApiUrl + "/" + action + "/" + getVersion();
    }

    @Override
    protected String getTokenAction() {
        return TOKEN_ACTION;
    }

    @Override
    protected String getUserInfoAction() {
        return USER_INFO_ACTION;
    }

    @Override
    public Optional<Pair<AccessToken, String>> getRefreshedAccessTokenPair(final String refreshToken) {
        // Callers get an exception, not an empty Optional, so they must not ask this provider to
        // refresh.
        throw new UnsupportedOperationException("Token refresh not available for rtk provider yet");
    }

    protected UserBean createUserBean(final String login) {
        RadiusNbiClient nbi = null;
        // Any failure, including a null reply array in the fetched user, is logged and yields null
        // instead of a UserBean; the pooled client goes back in finally.
        try {
            nbi = nbiPool.borrowObject();
            NbiAuthUser authUser = nbi.getPort().getAuthUser(login).getResponse();
            return parseNbiAuthAttrArray(authUser);
        } catch (Exception e) {
            logger.error("Error of creating userBean: " + e);
        } finally {
            if (nbi != null) {
                nbiPool.returnObject(nbi);
            }
        }
        return null;
    }

    private UserBean parseNbiAuthAttrArray(final NbiAuthUser authUser) {
        final List<AccessScope> scopes = new ArrayList<>();
        final Set<GrantedAuthority> allAuthorities = new HashSet<>();

        final List<NbiAttr> replyAttrs = authUser.getReply().getAttr();
        for (final NbiAttr attr : replyAttrs) {
            switch (attr.getName()) {
                case "Cyberix-Domain":
                    // Each Cyberix-Domain attribute adds one scope; blank values are not filtered
                    // here.
                    scopes.add(AccessScope.fromDomainString(attr.getValue()));
                    break;
                // Whatever its value, a privilege attribute adds the authorities supportOldAtts
                // gives for both the legacy read-write and read-only attribute names.
                case "Cyberix-Portal-Constructor-Privilege":
                    allAuthorities.addAll(supportOldAtts("Cyberix-Portal-Constructor-Read-Write"));
                    allAuthorities.addAll(supportOldAtts("Cyberix-Portal-Constructor-Read-Only"));
                    break;
                default:
                    // Unknown attribute names contribute nothing, and the set drops authorities
                    // granted twice.
                    allAuthorities.addAll(Authorities.getAuthorities(attr));
                    break;
            }
        }

        // The user is created with an empty password.
        final UserBean userBean = new UserBean(authUser.getUser(), "", scopes, allAuthorities);
        userBean.setIpAddress(clientId);

        final List<NbiAuthRolePrio> rolePrio = authUser.getRolePrioArray().getRolePrio();
        // Only the first role-priority entry sets the role; an empty list leaves it unset.
        if (!rolePrio.isEmpty()) {
            userBean.setRole(rolePrio.get(0).getRole());
        }
        userBean.setSSO(true);
        return userBean;
    }

}
