/*
 * Builds an ApSession for an access point from the captive-portal HTTP headers on the request.
 * Each header value found is also stored in the HTTP session, so a later request without that
 * header can still resolve it. getSession wraps getSessionThrowing, which reads every field
 * through parseHeader. Mandatory values come from the header, or else from the stored session
 * attribute; optional ones come only from the header. A missing mandatory value aborts the whole
 * build with AP_HEADER_MISSING, and the stored router state is then dropped.
 */
package org.cyberix.portal.app.pipeline.specific;

import io.vavr.control.Try;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.ApSession;
import org.jetbrains.annotations.Contract;
import org.springframework.stereotype.Component;

@Component("CYBERIX_AP")
public class ApSessionFactory implements RouterSessionFactory {
    private static final Logger logger = LogManager.getFormatterLogger(ApSessionFactory.class);

    @Override
    public ApSession getSession(HttpServletRequest request) {
        // Try.get() rethrows the original failure after onFailure has run, so callers still see
        // the EncodedException or other error rather than receiving a null session.
        return Try.of(() -> getSessionThrowing(request))
                .onFailure(throwable -> {
                    logger.error("Can't create ApSession: " + throwable.getMessage());
                    // Dropping the stored router session and router on failure keeps the next
                    // request from reusing state tied to a session that could not be built.
                    request.getSession().removeAttribute("routerSession");
                    request.getSession().removeAttribute("router");
                }).get();
    }

    public ApSession getSessionThrowing(HttpServletRequest request) {
        String ssidName = parseHeader(request, "X-Cyberix-CP-SSID", "ssid", true);
        String ssidDomain = parseHeader(request, "X-Cyberix-CP-Domain", "domain", true);
        String portalName = parseHeader(request, "X-Cyberix-CP-Name", "name", true);
        String clientMac = parseHeader(request, "X-Cyberix-CP-Client-MAC", "client.mac", true);

        ApSession session = new ApSession(clientMac, portalName, ssidName, ssidDomain);

        session.setUserIp(parseHeader(request, "X-Cyberix-CP-Client-IP", "client.ip", true));
        session.setRouterIp(parseHeader(request, "X-Cyberix-NAS-IP", "nas.ip", true));
        session.setRouterMac(parseHeader(request, "X-Cyberix-CP-AP-MAC", "nas.mac", true));
        session.setUserState(parseHeader(request, "X-Cyberix-CP-State", "X-Cyberix-CP-State", true));

        session.setEndReason(parseHeader(request, "X-Cyberix-CP-Session-End-Reason", "X-Cyberix-CP-Session-End-Reason", false));
        session.setSessionBound(parseHeader(request, "X-Cyberix-CP-Session-Bound", "X-Cyberix-CP-Session-Bound", false));
        session.setNasIpAlias(parseHeader(request, "X-Cyberix-CP-AP-IP-Alias", "nas.ip.alias", false));
        session.setUserName(parseHeader(request, "X-Cyberix-CP-Client-Login", "client.username", false));
        session.setApDomain(parseHeader(request, "X-Cyberix-CP-AP-Location", "ap.domain", false));

        // Any state other than exactly "not-auth" counts as authorized; userState is read as
        // mandatory, so it is never null here.
        session.setAuthorized(!"not-auth".equals(session.getUserState()));

        return session;
    }

    @Contract("_, _, _, true -> !null")
    private String parseHeader(HttpServletRequest request, String headerKey, String sessionKey, boolean mandatory) {
        HttpSession session = request.getSession();
        String headerData = request.getHeader(headerKey);
        if (headerData != null) {
            session.setAttribute(sessionKey, headerData);
            logger.debug("Get param from http-header '%s': '%s'", headerKey, headerData);
        } else if (mandatory) {
            if ((headerData = (String) session.getAttribute(sessionKey)) == null) {
                logger.warn("Failed to find mandatory param in http-header with key '" + headerKey + "'");
                throw new EncodedException(ErrorCode.AP_HEADER_MISSING);
            }
        }

        return headerData;
    }
}
