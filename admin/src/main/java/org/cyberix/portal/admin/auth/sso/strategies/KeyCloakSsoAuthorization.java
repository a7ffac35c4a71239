/*
 * Signs administrators in through a Keycloak-style OpenID Connect provider and refreshes their
 * tokens. The bean exists only when sso.enabled is true and sso.provider equals keycloak, ignoring
 * case. authorize takes the user-info JSON that the inherited auth-code flow returns, reads the
 * login and role, fetches the role's reply attributes from the RADIUS NBI service through the
 * shared client pool, and turns them and the Cyberix-Domain list into authorities and scopes on a
 * UserBean. getRefreshedAccessTokenPair posts a refresh request to the token endpoint and records
 * its outcome and duration in the SSO metrics.
 */
package org.cyberix.portal.admin.auth.sso.strategies;

import com.auth0.jwt.JWT;

import io.micrometer.core.instrument.Timer;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.auth.Authorities;
import org.cyberix.portal.admin.auth.sso.AccessToken;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.metrics.sso.SsoMetrics;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.metrics.Status;
import org.cyberix.radius.nbi.client.RadiusNbiClient;
import org.cyberix.radius.nbi.object.authservice.xsd.NbiAuthRole;
import org.cyberix.radius.nbi.object.response.xsd.NbiAttrArray;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;

@Component
@ConditionalOnExpression("${sso.enabled} and '${sso.provider}'.equalsIgnoreCase('keycloak')")
public class KeyCloakSsoAuthorization extends SsoAuthorization {

    private static final Logger logger = LogManager.getLogger(KeyCloakSsoAuthorization.class);

    private static final String TOKEN_ACTION = "token";

    private static final String USER_INFO_ACTION = "userinfo";

    private static final String SCOPE = "openid";

    private static final String USERNAME = "User-Name";

    private static final String ROLE_ATTRIBUTE = "Cyberix-User-Role";

    public KeyCloakSsoAuthorization(SsoConfiguration ssoConfiguration, SsoMetrics ssoMetrics) {
        super(ssoConfiguration, ssoMetrics);
    }

    @Override
    public String getUrlForAction(String action) {
        // Endpoints are the base URL plus the action, so the token action resolves to
        // <ssoApiUrl>/token and user info to <ssoApiUrl>/userinfo.
        return ssoApiUrl + "/" + action;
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
    public String getScope() {
        return SCOPE;
    }

    @Override
    public Optional<UserBean> authorize(String code) {
        // Each check below logs and returns empty on failure, so a login succeeds only after user
        // info, login, role, role attributes, authorities, scopes and timezone all pass.
        Optional<JSONObject> userInfoOpt = getUserInfoByAuthCodeFlow(code);
        if (!userInfoOpt.isPresent()) {
            return Optional.empty();
        }
        JSONObject userInfo = userInfoOpt.get();
        // optString with an empty default turns a missing login into a blank one, which the check
        // below rejects.
        String login = userInfo.optString(USERNAME, "");
        if (StringUtils.isBlank(login)) {
            logger.error("Username not found or invalid. Check User-Name attribute");
            return Optional.empty();
        }
        String role = userInfo.optString(ROLE_ATTRIBUTE, "");
        if (StringUtils.isBlank(role)) {
            logger.error("Role not found or invalid. Check Cyberix-User-Role attribute");
            return Optional.empty();
        }
        RadiusNbiClient nbi = null;
        NbiAuthRole authRole;
        try {
            // The pooled client is returned in finally whether the call succeeds or throws; if
            // borrowing itself fails, nbi stays null and nothing is returned.
            nbi = nbiPool.borrowObject();
            authRole = nbi.getPort().getAuthRole(role).getResponse();
        } catch (Exception e) {
            logger.error("Error retrieving user role attributes: " + e);
            return Optional.empty();
        } finally {
            if (nbi != null) {
                nbiPool.returnObject(nbi);
            }
        }
        // A null reply array rejects the login before any authority parsing.
        NbiAttrArray replyAttrs = authRole.getReply();
        if (replyAttrs == null) {
            logger.error("Role attributes is empty or role doesn't exist. Check Cyberix-User-Role attribute");
            return Optional.empty();
        }
        Set<GrantedAuthority> grantedAuthorities = parseAuthorities(replyAttrs);
        if (grantedAuthorities.isEmpty()) {
            logger.error("No Authorities for user. Check Cyberix-User-Role attribute for authorities");
            return Optional.empty();
        }
        Collection<AccessScope> accessScopes = parseAccessScopes(userInfo);
        if (accessScopes.isEmpty()) {
            logger.error("There are no scopes for user or value is invalid. Check Cyberix-Domain attribute");
            return Optional.empty();
        }
        UserBean userBean = new UserBean(login, "", accessScopes, grantedAuthorities);
        userBean.setRole(role);
        // The configured client id is stored in the user's IP address field.
        userBean.setIpAddress(clientId);
        userBean.setSSO(true);
        // getString throws if access_token or refresh_token is missing; that exception is not
        // caught here and leaves authorize.
        String accessToken = userInfo.getString("access_token");
        // The expiry comes from the token's own exp claim as decoded by JWT.decode, not from a
        // separate expires_in field.
        Instant expiresAt = JWT.decode(accessToken).getExpiresAt().toInstant();
        userBean.setAccessToken(new AccessToken(accessToken, expiresAt));
        userBean.setRefreshToken(userInfo.getString("refresh_token"));

        Optional<String> timezoneOpt = parseTimezone(userInfo);
        // An empty Optional means the attribute names an unknown zone and rejects the login; an
        // empty string means the attribute is absent, so the user keeps whatever timezone UserBean
        // starts with.
        if (!timezoneOpt.isPresent()) {
            logger.error("Invalid Cyberix-User-Timezone attribute");
            return Optional.empty();
        }
        String timeZone = timezoneOpt.get();
        if (!StringUtils.isEmpty(timeZone)) {
            userBean.setUserTimezone(timeZone);
        }
        // Absent operator attributes leave both fields null.
        String operatorFamily = userInfo.optString("Operator-Family", null);
        String operatorName = userInfo.optString("Operator-Name", null);
        userBean.setOperatorFamily(operatorFamily);
        userBean.setOperatorName(operatorName);
        return Optional.of(userBean);
    }

    @Override
    public Optional<Pair<AccessToken, String>> getRefreshedAccessTokenPair(final String refreshToken) {
        HttpEntity<LinkedMultiValueMap<String, String>> request =
            prepareRefreshAccessTokenRequest(refreshToken);
        String url = getUrlForAction(getTokenAction());
        // The timer sample starts before the request and is closed in finally, so failed refreshes
        // are timed too.
        Timer.Sample refreshTokenStart = ssoMetrics.getSample();
        try {
            ResponseEntity<String> response = restTemplate.exchange(url, HttpMethod.POST, request, String.class);
            String data = response.getBody();
            // Parsing happens before the status is counted, so a successful reply whose body lacks
            // either token is counted under Status.unknown by the generic catch, not under its
            // HTTP status.
            JSONObject jsonObject = new JSONObject(data);
            String accessToken = jsonObject.getString("access_token");
            String newRefreshToken = jsonObject.getString("refresh_token");
            Instant expiresAt = JWT.decode(accessToken).getExpiresAt().toInstant();
            ssoMetrics.incrementRefreshTokenRequestStatus(response.getStatusCode());
            return Optional.of(Pair.of(new AccessToken(accessToken, expiresAt), newRefreshToken));
        } catch (HttpStatusCodeException hsce) {
            logger.error(hsce.getMessage());
            // Error responses that RestTemplate turns into HttpStatusCodeException are counted
            // under their HTTP status.
            ssoMetrics.incrementRefreshTokenRequestStatus(hsce.getStatusCode());
            return Optional.empty();
        } catch (Exception e) {
            logger.error(e);
            ssoMetrics.incrementRefreshTokenRequestStatus(Status.unknown);
            return Optional.empty();
        } finally {
            ssoMetrics.refreshRequestProcessed(refreshTokenStart);
        }
    }


    /**
     * Cyberix-Domain must be a JSON array; a plain string yields no scopes and the login is
     * rejected. Blank entries are skipped, so ["a", " "] gives one scope.
     */
    public Collection<AccessScope> parseAccessScopes(JSONObject userInfo) {
        // A missing key gives an empty list, which authorize treats as a failed login.
        if (!userInfo.has("Cyberix-Domain")) {
            return Collections.emptyList();
        }
        List<AccessScope> scopes = new ArrayList<>();
        Object domains = userInfo.get("Cyberix-Domain");
        if (domains instanceof JSONArray) {
            JSONArray arrayDomains = (JSONArray) domains;
            for (int i = 0; i < arrayDomains.length(); i++) {
                String scope = arrayDomains.getString(i);
                if (StringUtils.isNotBlank(scope)) {
                    scopes.add(AccessScope.fromDomainString(scope));
                }
            }
            return Collections.unmodifiableList(scopes);
        }
        return Collections.emptyList();
    }

    /**
     * Cyberix-NBI-Method-Allowed is skipped, and the set merges authorities granted by several
     * attributes.
     */
    public Set<GrantedAuthority> parseAuthorities(NbiAttrArray replyAttrs) {
        final Set<GrantedAuthority> allAuthorities = new HashSet<>();
        // Each remaining attribute goes through Authorities.getAuthorities(NbiAttr), where an
        // unknown name contributes nothing, so one unrecognized attribute does not fail the whole
        // role.
        replyAttrs.getAttr().stream()
            .filter(nbiAttr -> !"Cyberix-NBI-Method-Allowed".equals(nbiAttr.getName()))
            .forEach(attr -> allAuthorities.addAll(Authorities.getAuthorities(attr)));

        return allAuthorities;
    }

    public Optional<String> parseTimezone(JSONObject userInfo) {
        // Three outcomes: a known zone id such as Europe/Berlin is returned, an unknown id gives
        // empty, and a missing attribute gives an empty string.
        final String timeZone = userInfo.optString("Cyberix-User-Timezone", null);
        if (timeZone != null) {
            if (ZoneId.getAvailableZoneIds().contains(timeZone)) {
                return Optional.of(timeZone);
            } else {
                return Optional.empty();
            }
        }
        return Optional.of("");
    }

}
