/*
 * Stands in when the client is not configured: it logs each call and returns the same null token
 * and empty JSONObject that AlfaIdHttpClient returns on failure, so callers handle both alike;
 * destroy does nothing because no connections are held.
 */
package org.cyberix.portal.auth.alfaid.client;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.core.property.Values;
import org.json.JSONObject;

/**
 * Дефолтный вариант {@code AlfaIdClient}, используемый, когда клиент не настроен
 */
public class DisabledAlfaIdClient implements AlfaIdClient {
    private static final Logger logger = LogManager.getFormatterLogger(AlfaIdHttpClient.class);

    @Override
    public String getAccessToken(String authCode, String redirectUri, Values properties) {
        logger.error("Alfa ID client disabled");
        return null;
    }

    @Override
    public JSONObject getUserInfo(String accessToken) {
        logger.error("Alfa ID client disabled");
        return new JSONObject();
    }

    @Override
    public void destroy() {

    }
}
