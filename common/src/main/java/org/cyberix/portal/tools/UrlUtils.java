package org.cyberix.portal.tools;

import java.io.IOException;
import java.net.IDN;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.apache.commons.validator.routines.UrlValidator;

/**
 * Работа с адресами: построение, проверка формата, приведение к ASCII.
 */
public final class UrlUtils {

    /**
     * http and https addresses; local names such as "localhost" are allowed.
     */
    private static final UrlValidator URL_VALIDATOR =
            new UrlValidator(new String[]{"http", "https"}, UrlValidator.ALLOW_LOCAL_URLS);

    /**
     * A host name of RFC 1123: dot separated labels of letters, digits and inner hyphens.
     */
    private static final Pattern HOST_NAME = Pattern.compile(
            "(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

    private UrlUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Appends the parameters, URL-encoded, to the query of the address, before any fragment:
     * "http://a.b/p?x=1#top" with {s=1 2} gives "http://a.b/p?x=1&s=1+2#top".
     */
    public static String appendUriParameters(String url, Map<String, String> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return url;
        }
        String base = StringUtils.substringBefore(url, "#");
        String fragment = url.substring(base.length());
        String query = parameters.entrySet().stream()
                .map(e -> encode(e.getKey()) + "=" + encode(StringUtils.defaultString(e.getValue())))
                .collect(Collectors.joining("&"));
        String separator;
        if (!base.contains("?")) {
            separator = "?";
        } else if (base.endsWith("?") || base.endsWith("&")) {
            separator = "";
        } else {
            separator = "&";
        }
        return base + separator + query + fragment;
    }

    public static boolean isOnlyASCII(String value) {
        return value.chars().allMatch(c -> c < 128);
    }

    /**
     * Converts an international host name to its punycode form and percent-encodes (UTF-8) every
     * other non-ASCII character: "http://пример.рф/путь" gives
     * "http://xn--e1afmkfd.xn--p1ai/%D0%BF%D1%83%D1%82%D1%8C".
     */
    public static String toASCII(String url) {
        String result = url;
        try {
            String host = new URL(url).getHost();
            if (!host.isEmpty()) {
                result = StringUtils.replaceOnce(url, host, IDN.toASCII(host));
            }
        } catch (MalformedURLException | IllegalArgumentException e) {
            // not an address with a host: only the characters are encoded
        }
        StringBuilder ascii = new StringBuilder(result.length());
        result.codePoints().forEach(c -> {
            if (c < 128) {
                ascii.append((char) c);
            } else {
                ascii.append(encode(new String(Character.toChars(c))));
            }
        });
        return ascii.toString();
    }

    /**
     * An absolute http or https address; null is not valid.
     */
    public static boolean isValidUrlFormat(String url) {
        return URL_VALIDATOR.isValid(url);
    }

    /**
     * An IPv4 or IPv6 address or a host name; null is not valid.
     */
    public static boolean isValidHostFormat(String host) {
        return host != null && (InetAddressValidator.getInstance().isValid(host) || HOST_NAME.matcher(host).matches());
    }

    /**
     * Whether the host, or the host of the address ("host:port" and URLs are accepted), is this
     * machine: a loopback or wildcard address or an address of one of its network interfaces. A
     * name that does not resolve is not local.
     */
    public static boolean isLocalAddress(String hostOrUrl) {
        try {
            InetAddress address = InetAddress.getByName(hostOf(hostOrUrl));
            return address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Resolves the address against the URL of the request: an absolute address is returned as
     * it is, "/poll/demo" gets the scheme, host and port of the request.
     */
    public static String externalize(String url, HttpServletRequest request) {
        return URI.create(request.getRequestURL().toString()).resolve(url).toString();
    }

    private static String hostOf(String hostOrUrl) {
        try {
            String host = new URI(hostOrUrl.contains("://") ? hostOrUrl : "//" + hostOrUrl).getHost();
            if (host != null) {
                return host;
            }
        } catch (URISyntaxException e) {
            // a bare IPv6 address and the like are taken as they are
        }
        return hostOrUrl;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
