/*
 * SSO strategy for version 1.0 of the rtk provider. It is registered only when sso.enabled is
 * true, sso.provider equals rtk ignoring case and sso.version is exactly 1.0. It runs the shared
 * code flow and takes the login from the first element of a top-level user-info array found under
 * clientIdKey.
 */
package org.cyberix.portal.admin.auth.sso.strategies;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.SsoConfiguration;
import org.cyberix.portal.admin.metrics.sso.SsoMetrics;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnExpression("${sso.enabled} and '${sso.provider}'.equalsIgnoreCase('rtk') and '${sso.version}'.equals('1.0')")
public class SsoVersion1 extends RtkSsoAuthorization {
    private static final Logger logger = LogManager.getLogger(SsoVersion1.class);
    private static final String VERSION = "1.0";
    private static final String SCOPE = "opened";

    public SsoVersion1(SsoConfiguration ssoConfiguration, SsoMetrics ssoMetrics) {
        super(ssoConfiguration, ssoMetrics);
    }

    @Override
    protected String getVersion() {
        return VERSION;
    }

    @Override
    public String getScope() {
        return SCOPE;
    }

    /**
     * Returns empty when the flow fails, when the value under clientIdKey is not a non-empty
     * array, or when anything throws, including get on a missing key; otherwise the first array
     * element as text becomes the login.
     */
    @Override
    public Optional<UserBean> authorize(String code) {
        try {
            Optional<JSONObject> userInfoOpt = getUserInfoByAuthCodeFlow(code);

            if (!userInfoOpt.isPresent()) {
                return Optional.empty();
            }

            JSONObject userInfo = userInfoOpt.get();

            Object clientIdObject = userInfo.get(clientIdKey);
            if (clientIdObject instanceof JSONArray object && object.length() > 0) {
                // Only the first binding is used: for ["u1","u2"] the login is u1.
                String login = object.get(0).toString();
                if (login == null) {
                    logger.error("Error of retrieving bindings from SSO");
                    return Optional.empty();
                }
                return Optional.of(createUserBean(login));
            }

        } catch (Exception e) {
            logger.error("Authorization error: " + e);
            return Optional.empty();
        }
        return Optional.empty();
    }
}
