/*
 * Builds absolute URLs to portal pages, choosing host and port from the kind of router session
 * stored in the HTTP session. It also shapes the authentication URL that carries a numeric
 * password. That URL has a full form under the portal prefix and a short form at the root, chosen
 * per request by needToShortenAuthUrl. getPasswordFromAuthUrl rebuilds the same form to recognise
 * a URL and pull the password out of it, so it depends on that choice giving the same answer for
 * the request.
 */
package org.cyberix.portal.app.util;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.cyberix.portal.app.EPCons;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.object.ApSession;
import org.cyberix.portal.object.RouterSession;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class PortalUrlHelper {

    /**
     * Evaluates to "/cyberix_portal/auth".
     */
    private static final String FULL_AUTH_PATH = getPortalPathTo("auth");

    private final String redirectUrl;
    private final boolean shortenAuthUrlOnProxy;

    public PortalUrlHelper(
            @Value("${portal.defaultRedirectUrl}") String redirectUrl,
            @Value("${portal.shortenAuthUrlOnProxy:false}") boolean shortenAuthUrlOnProxy) {
        this.redirectUrl = redirectUrl;
        this.shortenAuthUrlOnProxy = shortenAuthUrlOnProxy;
    }

    public String getAuthUrl(HttpServletRequest request, String password) {
        // The short form puts the password directly at the root, for example "/1234" instead of
        // "/cyberix_portal/auth/1234".
        String authPath = needToShortenAuthUrl(request)
                ? password
                : FULL_AUTH_PATH + "/" + password;

        return buildPortalUrl(request)
                .setPath(authPath)
                .toString();
    }

    @Nullable
    public String getPasswordFromAuthUrl(String url, HttpServletRequest request) {
        // The reference is this request's auth URL with an empty password: path "/" in short form,
        // "/cyberix_portal/auth/" in full form, on the same scheme, host and port.
        String refAuthUrl = getAuthUrl(request, needToShortenAuthUrl(request) ? "/" : "");
        // Only a trailing run of digits after the last slash is removed. For example,
        // ".../cyberix_portal/auth/1234" becomes ".../cyberix_portal/auth/", which matches the
        // full-form reference, and "1234" is returned.
        String urlWithoutPassword = url.replaceAll("/[0-9]+$", "/");

        // A URL for another host or port, or in the other form, fails to match and gives null. A
        // URL that already equals the reference gives an empty string.
        if (refAuthUrl.equals(urlWithoutPassword)) {
            return StringUtils.removeStart(url, urlWithoutPassword);
        }

        return null;
    }

    /**
     * Return url to portal resource
     * @param request - current request
     * @param path - path of the resource within the portal, e.g. "/auth"
     * @return url to portal resource
     */
    @NotNull
    public static String getPortalUrl(HttpServletRequest request, String path) {
        return buildPortalUrl(request)
                .setPath(getPortalPathTo(path))
                .toString();
    }

    public static String getPortalPathTo(String path) {
        // Both "auth" and "/auth" give "/cyberix_portal/auth".
        return "/cyberix_portal" + StringUtils.prependIfMissing(path, "/");
    }

    public String getDefaultRedirectUrl() {
        return redirectUrl;
    }

    private static URIBuilder buildPortalUrl(HttpServletRequest request) {
        RouterSession session = RouterSession.forHttpSession(request.getSession());

        URIBuilder uriBuilder = new URIBuilder();
        // Access-point sessions use the NAS IP alias, or the router IP when the alias is null or
        // empty, on the AP proxy port.
        if (session.getRouter() == Router.ACCESS_POINT) {
            ApSession apSession = (ApSession) session;
            String host = StringUtils.defaultIfEmpty(apSession.getNasIpAlias(), apSession.getRouterIp());

            uriBuilder
                    .setScheme(request.getScheme())
                    .setHost(host)
                    .setPort(EPCons.AP_PROXY_PORT);

        } else {
            uriBuilder
                    .setScheme(request.getScheme())
                    .setHost(request.getServerName())
                    .setPort(request.getServerPort());
        }

        // Port 80 is cleared so the URL carries no ":80"; any other port, 443 included, stays
        // explicit.
        if (uriBuilder.getPort() == 80) {
            uriBuilder.setPort(-1);
        }

        return uriBuilder;
    }

    private boolean needToShortenAuthUrl(HttpServletRequest request) {
        // BRAS sessions always get the short form. Other sessions get it only when
        // portal.shortenAuthUrlOnProxy is true and the request has a non-empty X-Forwarded-For
        // header.
        boolean isBrasSession = RouterSession.forHttpSession(request.getSession()).getRouter() == Router.BRAS;
        boolean isProxiedRequest = StringUtils.isNotEmpty(request.getHeader("X-Forwarded-For"));

        return isBrasSession || (shortenAuthUrlOnProxy && isProxiedRequest);
    }

}
