package org.cyberix.portal.tools;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;

public final class Utils {
    public static String generatePassword(int pwdLength) {
        // Digits only, drawn from SecureRandom. Zero gives an empty string and a negative length
        // throws.
        return RandomStringUtils.random(pwdLength, 0, 0, false, true, null, new SecureRandom());
    }

    /**
     * @param element Any string.
     * @return String in which each backslash is duplicated.
     */
    public static String escapeSlashes(final String element) {
        return element.replace("\\", "\\\\");
    }

    /**
     * @param redirect redirect URL
     * @return json string that signals success and contains the redirect url
     */
    public static String successRedirect(final String redirect) {
        return new JSONObject().put("success", true).put("redirect", redirect).toString();
    }

    /**
     * @param path error redirect path
     * @param params error redirect url parameters
     * @return json string that signals success and contains the redirect url
     * @throws URISyntaxException if path is invalid
     */
    public static String errorRedirect(String path, List<NameValuePair> params)
                                                                throws URISyntaxException {
        // Builds a relative URI with no scheme or host, e.g. path "/error" with param code=1 gives
        // "/error?code=1".
        String errorRedirect = new URIBuilder().setPath(path).setParameters(params)
                                               .build().toString();
        // Same JSON shape as successRedirect, so the client follows either redirect the same way.
        return new JSONObject().put("success", true).put("redirect", errorRedirect).toString();
    }

    /**
     * @param message message to display to the user
     * @return json string that signals failure and sends an error back to the user
     */
    public static String showError(final String message) {
        return new JSONObject().put("success", false).put("error", message).toString();
    }

    private Utils() {
        // Also blocks instantiation through reflection.
        throw new UnsupportedOperationException();
    }
}
