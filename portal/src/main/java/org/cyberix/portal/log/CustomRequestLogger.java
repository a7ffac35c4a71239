/*
 * Formats one access-log line per finished Jetty request and writes it to the injected Log4j
 * logger. log walks the request in a fixed field order, with each field ending in a space. The
 * append helpers turn blank values into a dash and key/value lists into a bracketed,
 * semicolon-joined group. Each line is built in a per-thread StringBuilder that is cleared at the
 * start of every call. Four boolean flags, set through the setters, switch the cookie, header,
 * BRAS and Cisco groups on or off and are read on every call.
 */
package org.cyberix.portal.log;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

/**
 * Своё форматирование записи в логе Jetty
 * Server name
 * IP - X-Forwarded-For ? X-Forwarded-For : request.getRemoteAddr()
 * Date - [dd/MM/yyyy HH:mm:ss]
 * "Method URI Protocol"
 * Referer (если добавлен “Referer: URL” то запись обрамляется двойными кавычками. В противном случае заменяется на тире “-”)
 * User Agent (если добавлен “User-Agent: information” то запись обрамляется двойными кавычками. В противном случае заменяется на тире “-”)
 * Cookies (если есть: [key1=val1;key2=val2] или [key1=val1] если одно значение; при отсутствии - подставляется "-")
 * X-Cyberix headers (при наличии: [H_1=val1;H_2=val2] или [H_1=val1] если только одно значение; при отсутствии - подставляется "-")
 * Request params от BRAS (bras,ap,nasIp,nas.mac,clientMac,clientIp,sessionId,vrf,loc,L2loc) (при наличии: [key1=val1] или [key1=val1;key2=val2]; при отсутствии - подставляется "-")
 * Request params от Cisco (redirect,ap_mac,client_mac,switch_url,wlan) (при наличии: [key1=val1] или [key1=val1;key2=val2]; при отсутствии - подставляется "-")
 * Response code
 * Response size
 * Latency ms.
 */

public class CustomRequestLogger extends AbstractLifeCycle implements RequestLog {
    /**
     * Receives this class's own formatting errors, separate from the access logger that receives
     * the formatted lines.
     */
    private static final Logger logger = LogManager.getFormatterLogger(CustomRequestLogger.class);

    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    /**
     * Parameters are looked up in this array order, so a logged group lists them in that order,
     * not in request order.
     */
    private static final String[] BRAS_PARAMS = {"bras", "ap", "nasIp", "nas.mac", "clientMac", "clientIp", "sessionId", "vrf", "loc", "L2loc"};
    private static final String[] CISCO_PARAMS = {"redirect", "ap_mac", "client_mac", "switch_url", "wlan"};

    /**
     * Each Jetty worker thread reuses its own builder, so concurrent requests never share one; 512
     * is only the starting capacity.
     */
    private static final ThreadLocal<StringBuilder> BUILDERS = ThreadLocal.withInitial(() -> new StringBuilder(512));

    /**
     * All four optional groups are logged unless a setter turns them off.
     */
    private boolean logCookies = true;
    private boolean logBras = true;
    private boolean logCisco = true;
    private boolean logHeaders = true;

    private final Logger accessLogger;

    public CustomRequestLogger(Logger log) {
        this.accessLogger = Objects.requireNonNull(log);
    }

    @Override
    public void log(Request request, Response response) {
        try {
            StringBuilder builder = BUILDERS.get();
            // Clears text left from the previous request on this thread; without it, lines would
            // pile up.
            builder.setLength(0);
            append(builder, request.getServerName());

            String forwardedFor = request.getHeader(HttpHeader.X_FORWARDED_FOR.toString());

            // The forwarded header wins whenever it is present, even if it is empty or holds a
            // comma-separated chain of addresses; an empty value then prints as a dash through
            // append.
            String remote = Optional.ofNullable(forwardedFor)
                    .orElse(request.getRemoteAddr());
            append(builder, remote);

            // getTimeStamp is the request start in epoch milliseconds, shown in the JVM's default
            // zone as dd/MM/yyyy HH:mm:ss.
            Instant instant = Instant.ofEpochMilli(request.getTimeStamp());
            LocalDateTime date = instant.atZone(ZoneId.systemDefault()).toLocalDateTime();
            appendWrapped(builder, "[", "]", DATE_FORMATTER.format(date));

            appendRequest(request, builder);

            String referer = request.getHeader(HttpHeader.REFERER.toString());
            appendWrapped(builder, "\"", "\"", referer);

            String agent = request.getHeader(HttpHeader.USER_AGENT.toString());
            appendWrapped(builder, "\"", "\"", agent);

            if (logCookies) {
                appendCookies(request.getCookies(), builder);
            }

            if (logHeaders) {
                appendHeaders(request, builder);
            }

            if (logBras) {
                appendBrasParams(request, builder);
            }

            if (logCisco) {
                appendCiscoParams(request, builder);
            }

            append(builder, String.valueOf(response.getStatus()));

            append(builder, String.valueOf(response.getContentCount()));

            // Latency runs from the request start timestamp to now, so it covers the whole
            // handling. It is the last field and gets no trailing space.
            long latency = System.currentTimeMillis() - request.getTimeStamp();
            builder.append(latency);

            // Logging at the access logger's own level means each line passes that logger's level
            // check.
            accessLogger.log(accessLogger.getLevel(), builder.toString());
        } catch (Exception e) {
            logger.error("Error during access log formatting", e);
        }
    }

    /**
     * Writes the request line as one quoted field, e.g. "GET /login HTTP/1.1", from the original
     * URI rather than any rewritten path.
     */
    private void appendRequest(Request request, StringBuilder builder) {
        builder.append('"');
        builder.append(request.getMethod()).append(" ");
        builder.append(request.getOriginalURI()).append(" ");
        builder.append(request.getProtocol());
        builder.append('"').append(" ");
    }

    private void appendCookies(Cookie[] cookies, StringBuilder builder) {
        // The servlet API returns null when a request has no cookies; both null and an empty array
        // end up as a dash.
        if (cookies == null) {
            appendPairs(builder, Collections.emptyList());
        } else {
            List<Pair<String, String>> cookiePairs = Arrays.stream(cookies)
                    .map(cookie -> Pair.of(cookie.getName(), cookie.getValue()))
                    .collect(Collectors.toList());
            appendPairs(builder, cookiePairs);
        }
    }

    private void appendHeaders(Request request, StringBuilder builder) {
        // Keeps only headers whose names begin with the case-sensitive prefix X-Cyberix-, each
        // with the value getHeader returns for it.
        List<Pair<String, String>> headers = Collections.list(request.getHeaderNames()).stream()
                .filter(headerName -> headerName.startsWith("X-Cyberix-"))
                .map(headerName -> Pair.of(headerName, request.getHeader(headerName)))
                .collect(Collectors.toList());

        appendPairs(builder, headers);
    }

    private void appendBrasParams(Request request, StringBuilder builder) {
        appendRequestParams(request, builder, BRAS_PARAMS);
    }

    private void appendRequestParams(Request request, StringBuilder builder, String[] brasParams) {
        // Missing or blank parameters are dropped. If only ap=A1 and clientMac=C1 are sent, the
        // field reads [ap=A1;clientMac=C1], and if none remain it is a dash.
        List<Pair<String, String>> params = Arrays.stream(brasParams)
                .map(param -> Pair.of(param, request.getParameter(param)))
                .filter(pair -> StringUtils.isNotBlank(pair.getRight()))
                .collect(Collectors.toList());

        appendPairs(builder, params);
    }

    private void appendCiscoParams(Request request, StringBuilder builder) {
        appendRequestParams(request, builder, CISCO_PARAMS);
    }

    private void append(StringBuilder builder, String value) {
        builder
                .append(StringUtils.defaultIfBlank(value, "-"))
                .append(" ");
    }

    private void appendWrapped(StringBuilder builder, String left, String right, String value) {
        // A blank value prints as a bare dash with no wrapping, so a missing Referer shows as -
        // rather than "".
        if (StringUtils.isBlank(value)) {
            builder.append("- ");
        } else {
            builder
                    .append(left)
                    .append(value)
                    .append(right)
                    .append(" ");
        }
    }

    private void appendPairs(StringBuilder builder, List<Pair<String, String>> values) {
        if (values.isEmpty()) {
            builder.append("- ");
        } else {
            builder.append("[");

            for (Pair<String, String> pair : values) {
                builder
                        .append(pair.getKey())
                        .append("=")
                        .append(pair.getValue())
                        .append(";");
            }

            // Drops the semicolon after the last pair, turning [a=1;b=2; into [a=1;b=2 before the
            // closing bracket.
            builder.setLength(builder.length() - 1);
            builder.append("] ");
        }
    }

    /**
     * Turning a group off removes its field from the line entirely, so every later field shifts
     * left for anything parsing the line by position.
     */
    public void setLogCookies(boolean logCookies) {
        this.logCookies = logCookies;
    }

    public void setLogBras(boolean logBras) {
        this.logBras = logBras;
    }

    public void setLogCisco(boolean logCisco) {
        this.logCisco = logCisco;
    }

    public void setLogHeaders(boolean logHeaders) {
        this.logHeaders = logHeaders;
    }
}
