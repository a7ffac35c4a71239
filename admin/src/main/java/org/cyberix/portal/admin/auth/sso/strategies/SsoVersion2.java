/*
 * SSO strategy for version 2.0 of the rtk provider, registered under the same conditions as
 * version 1.0 except that sso.version must be 2.0. Unlike version 1.0, the login array sits one
 * level down, inside a link_identifiers object in the user info, and the scope is openid.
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
@ConditionalOnExpression("${sso.enabled} and '${sso.provider}'.equalsIgnoreCase('rtk') and '${sso.version}'.equals('2.0')")
public class SsoVersion2 extends RtkSsoAuthorization {
    private static final Logger logger = LogManager.getLogger(SsoVersion2.class);
    private static final String LINK_IDENTIFIERS_KEY = "link_identifiers";
    private static final String VERSION = "2.0";
    private static final String SCOPE = "openid";

    public SsoVersion2(SsoConfiguration ssoConfiguration, SsoMetrics ssoMetrics) {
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

    @Override
    public Optional<UserBean> authorize(String code) {
        try {
            Optional<JSONObject> userInfoOpt = getUserInfoByAuthCodeFlow(code);

            if (!userInfoOpt.isPresent()) {
                return Optional.empty();
            }

            JSONObject userInfo = userInfoOpt.get();

            // get throws on a missing key, which is caught below and logged as an authorization
            // error, while a present value that is not an object returns empty without logging.
            Object identifiers = userInfo.get(LINK_IDENTIFIERS_KEY);

            if (!(identifiers instanceof JSONObject)) {
                return Optional.empty();
            }

            // Traced path: {"link_identifiers": {<clientIdKey>: ["abc"]}} gives the login abc.
            Object clientIdObject = ((JSONObject) identifiers).get(clientIdKey);

            // An empty array or a value that is not an array falls through to the final empty
            // result without logging.
            if (clientIdObject instanceof JSONArray object && object.length() > 0) {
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
