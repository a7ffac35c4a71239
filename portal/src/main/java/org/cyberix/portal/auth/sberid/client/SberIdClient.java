/*
 * Contract for the Sber ID operations: exchanging an auth code for an access token, fetching user
 * info, reporting success and releasing resources.
 */
package org.cyberix.portal.auth.sberid.client;

import org.cyberix.portal.core.property.Values;
import org.json.JSONObject;

public interface SberIdClient {
    String getAccessToken(String authCode, String redirectUri, Values properties);
    JSONObject getUserInfo(String accessToken);
    void sendAuthSuccess(String accessToken);
    void destroy();
}
