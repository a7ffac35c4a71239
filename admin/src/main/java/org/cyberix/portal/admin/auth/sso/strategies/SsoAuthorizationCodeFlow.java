/*
 * Declares the two calls of the authorization-code flow: exchanging a code for an access and
 * refresh token pair, then fetching user info with the access token.
 */
package org.cyberix.portal.admin.auth.sso.strategies;

import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;

public interface SsoAuthorizationCodeFlow {
    Optional<Pair<String, String>> getTokenPairByCode(final String code);
    Optional<JSONObject> getUserInfo(final String accessToken);
}
