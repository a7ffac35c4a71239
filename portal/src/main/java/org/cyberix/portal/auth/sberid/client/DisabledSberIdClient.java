/*
 * Stands in when the Sber ID client cannot be configured: each call logs an error and returns an
 * inert result, null for the token and an empty JSON object for user info.
 */
package org.cyberix.portal.auth.sberid.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Values;
import org.json.JSONObject;

public class DisabledSberIdClient implements SberIdClient {
    private static final Logger logger = LogManager.getFormatterLogger(SberIdHttpClient.class);

    @Override
    public String getAccessToken(String authCode, String redirectUri, Values properties) {
        logger.error("Sber ID client disabled");
        return null;
    }

    @Override
    public JSONObject getUserInfo(String accessToken) {
        logger.error("Sber ID client disabled");
        return new JSONObject();
    }

    @Override
    public void sendAuthSuccess(String accessToken) {
        logger.error("Sber ID client disabled");
    }

    /**
     * Holds no connections, so there is nothing to release.
     */
    @Override
    public void destroy() {

    }
}
