/*
 * Static helpers for servlet code. They disable response caching, resolve the client IP, detect
 * whether the client accepts JSON, and build relative download and captcha paths. The IP lookup
 * reads forwarding headers only when the direct peer is a loopback, site-local or link-local
 * address, and tries them in a fixed order. The path builders use the download/private and
 * download/shared prefixes.
 */
package org.cyberix.portal.tools;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.resource.LinkName;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

public final class ServletTools {

    public static void setResponseHeader(HttpServletResponse httpServletResponse) {
        httpServletResponse.setContentType("text/html;charset=UTF-8");
        httpServletResponse.setHeader("Pragma", "no-cache");
        httpServletResponse.setHeader("Cache-Control", "max-age=0, must-revalidate, no-store, no-cache, private");
        httpServletResponse.setHeader("Expires", "Tue, 01 Jan 1980 1:00:00 GMT");
        // setDateHeader replaces the text Expires value with the epoch date.
        httpServletResponse.setDateHeader("Expires", 0);
        // addHeader keeps the Cache-Control value set above, so both values are sent.
        httpServletResponse.addHeader("Cache-Control", "post-check=0, pre-check=0");
        httpServletResponse.setCharacterEncoding("UTF-8");
    }

    /**
     * Tried in this order, and the first value that is not empty and not "unknown" wins. Values
     * are returned as sent, so a list such as "a, b" from X-Forwarded-For comes back whole.
     */
    private static final String[] HEADERS_TO_TRY = {
        "X-Forwarded-For",
        "Proxy-Client-IP",
        "WL-Proxy-Client-IP",
        "HTTP_X_FORWARDED_FOR",
        "HTTP_X_FORWARDED",
        "HTTP_X_CLUSTER_CLIENT_IP",
        "HTTP_CLIENT_IP",
        "HTTP_FORWARDED_FOR",
        "HTTP_FORWARDED",
        "HTTP_VIA",
        "REMOTE_ADDR"
    };

    /**
     * The forwarding headers are read only when the request comes from a proxy on this host or the
     * local network; any other client could write them itself.
     */
    public static String getClientIpAddress(HttpServletRequest request) {
        if (!isLocalAddress(request.getRemoteAddr())) {
            return request.getRemoteAddr();
        }
        for (String header : HEADERS_TO_TRY) {
            String ip = request.getHeader(header);
            if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
                return ip;
            }
        }

        // Falls back to the peer address when no header gives a usable value.
        return request.getRemoteAddr();
    }

    private static boolean isLocalAddress(String address) {
        try {
            // An IP literal is parsed without a lookup, while a host name triggers DNS resolution;
            // a failed resolution counts as not local.
            InetAddress inetAddress = InetAddress.getByName(address);
            return inetAddress.isLoopbackAddress() || inetAddress.isSiteLocalAddress() || inetAddress.isLinkLocalAddress();
        } catch (UnknownHostException e) {
            return false;
        }
    }

    public static boolean isJsonExpectedResponse(HttpServletRequest request) {
        String supportedMimeType = StringUtils.defaultString(request.getHeader(HttpHeaders.ACCEPT), MediaType.ALL_VALUE);
        List<MediaType> types = MediaType.parseMediaTypes(supportedMimeType);
        MediaType compareWith = MediaType.APPLICATION_JSON;
        return types.stream()
            .anyMatch(mediaType -> mediaType.getType().equalsIgnoreCase(compareWith.getType())
                && mediaType.getSubtype().equalsIgnoreCase(compareWith.getSubtype()));
    }

    public static String getPortalResourcePath(Portal portal, LinkName linkName, PortalLanguage lang) {
        if (linkName.isTargetsSharedResource()) {
            throw new IllegalArgumentException("Resource must not be shared: " + linkName);
        }
        // For example, portal name "demo", tag "en" and link value "logo" give
        // download/private/demo/en/logo. The path is relative, with no leading slash.
        return "download/private/" + portal.getName() + "/" + lang.getTag() + "/" + linkName.value();
    }

    public static String getPortalResourcePath(int id) {
        // Same private prefix, addressed by numeric id: 7 gives download/private/7.
        return "download/private/" + id;
    }

    public static String getStylesPath(Portal portal, PortalLanguage lang){
        return "download/private/" + portal.getName() + "/" + lang.getTag() + "/" + "generated-style";
    }

    public static String getResourcePath(int id) {
        return "download/shared/" + id;
    }

    public static String getRelativeCaptchaPath() {
        // The current millisecond timestamp as the query string makes each URL distinct, so a
        // cached captcha image is not reused.
        return "captcha?" + new Date().getTime();
    }

    private ServletTools() {
        // Throwing here makes even reflective instantiation fail.
        throw new UnsupportedOperationException();
    }
}
