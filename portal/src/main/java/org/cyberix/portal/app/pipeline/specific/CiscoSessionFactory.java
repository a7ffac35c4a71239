/*
 * Turns a Cisco WLC captive-portal redirect into a CiscoSession, or refreshes the one already held
 * in the HTTP session. For a new session, the mandatory redirect parameters are read through
 * RequestParser. The SSID configuration is then looked up by the UUID in the last path segment,
 * and its portal, geo and service domains are copied into both the session and HTTP session
 * attributes. The Optional chain ends in UUID_REQUEST_PARAMETER_NOT_FOUND when the segment is
 * missing, is not a UUID or has no configuration. The validators throw
 * CISCO_PORTAL_SSID_MISCONFIGURED for incomplete or mismatched configuration.
 */
package org.cyberix.portal.app.pipeline.specific;

import io.vavr.control.Try;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.CiscoSession;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.cisco.SSIDParametersByUUID;
import org.cyberix.portal.storage.SSIDParametersByUUIDCacheProxy;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.web.util.UriComponentsBuilder;

@Component("cisco")
public class CiscoSessionFactory implements RouterSessionFactory, RequestParser {
    private static final Logger logger = LogManager.getFormatterLogger(CiscoSessionFactory.class);
    private final SSIDParametersByUUIDCacheProxy ssidParametersCache;

    public CiscoSessionFactory(SSIDParametersByUUIDCacheProxy ssidParametersCache) {
        this.ssidParametersCache = ssidParametersCache;
    }

    @Override
    public RouterSession getSession(HttpServletRequest request) {
        RouterSession existingSession = (RouterSession) request.getSession().getAttribute("routerSession");
        // An existing Cisco session skips everything below: no UUID lookup or SSID validation is
        // repeated, and only the parameters present on this request are applied.
        if (existingSession instanceof CiscoSession) {
            renewSessionParameters(request, (CiscoSession) existingSession);
            return existingSession;
        }

        String redirect = parseFromRequest(request, "redirect", "redirect", true);
        String switchUrl = parseFromRequest(request, "switch_url", "switch_url", true);
        String wlan = parseFromRequest(request, "wlan", "ssid", true);
        String apMac = parseFromRequest(request, "ap_mac", "nas.mac", true);
        String clientMac = parseFromRequest(request, "client_mac", "client.mac", true);

        CiscoSession session = new CiscoSession(redirect, switchUrl);
        session.setSsidName(wlan);
        session.setRouterMac(apMac);
        session.setUserMac(clientMac);

        // For a URI ending in /<uuid>, the last segment is checked as a UUID, resolved through the
        // cache, then validated. If the cache lookup returns null, map makes the Optional empty,
        // and that also ends in the UUID error.
        return getUuidFromPath(request)
                .filter(uuidValidator)
                .map(ssidParametersCache::getSSIDParametersByUUID)
                .filter(ssidParametersValidator)
                .filter(validateWlanSsidName.apply(wlan))
                .map(ssidParameters -> {
                    // These values were just checked as non-empty by ssidParametersValidator, so
                    // the session never gets a blank portal name or domain from here.
                    session.setPortalName(ssidParameters.getPortalName());
                    session.setApDomain(ssidParameters.getGeoDomain());
                    session.setUserDomain(ssidParameters.getServiceDomain());
                    addSSIDParametersInSession(request, ssidParameters);
                    return session;
                })
                .orElseThrow(
                        () -> {
                            // Reached for every empty outcome, so the log mentions the UUID even
                            // when the UUID was valid but had no configuration.
                            logger.error(() -> "Can't get UUID from URI: " + request.getRequestURI());
                            return new EncodedException(ErrorCode.UUID_REQUEST_PARAMETER_NOT_FOUND);
                        }
                );
    }

    /**
     * Each parameter is read as optional, so an absent one returns null. The existing value is
     * then left untouched rather than being replaced from the stored attribute or causing a throw.
     */
    private void renewSessionParameters(HttpServletRequest request, CiscoSession existingSession) {
        Optional.ofNullable(parseFromRequest(request, "statusCode", "statusCode", false))
                .ifPresent(existingSession::setStatusCode);

        Optional.ofNullable(parseFromRequest(request, "redirect", "redirect", false))
                .ifPresent(existingSession::setRedirect);

        Optional.ofNullable(parseFromRequest(request, "switch_url", "switch_url", false))
                .ifPresent(existingSession::setSwitchUrl);

        Optional.ofNullable(parseFromRequest(request, "wlan", "ssid", false))
                .ifPresent(existingSession::setSsidName);

        Optional.ofNullable(parseFromRequest(request, "ap_mac", "nas.mac", false))
                .ifPresent(existingSession::setRouterMac);

        Optional.ofNullable(parseFromRequest(request, "client_mac", "client.mac", false))
                .ifPresent(existingSession::setUserMac);
    }

    /**
     * When the path has no segments, lastElement returns null and the result is an empty Optional.
     */
    private Optional<String> getUuidFromPath(HttpServletRequest request) {
        return Optional.ofNullable(
                CollectionUtils.lastElement(
                        UriComponentsBuilder.fromUriString(request.getRequestURI())
                                .build()
                                .getPathSegments()
                )
        );
    }

    /**
     * Returns true or throws, never false, so a misconfigured SSID surfaces as
     * CISCO_PORTAL_SSID_MISCONFIGURED rather than as the generic UUID error from orElseThrow.
     */
    private final Predicate<SSIDParametersByUUID> ssidParametersValidator =
            parameters -> {
                if (StringUtils.isEmpty(parameters.getSsidName())) {
                    logger.error(() -> "Can't get SSID name from SSID");
                    throw new EncodedException(ErrorCode.CISCO_PORTAL_SSID_MISCONFIGURED);
                }
                if (StringUtils.isEmpty(parameters.getPortalName())) {
                    logger.error(() -> "Can't get portal name from SSID");
                    throw new EncodedException(ErrorCode.CISCO_PORTAL_SSID_MISCONFIGURED);
                }
                if (StringUtils.isEmpty(parameters.getGeoDomain())) {
                    logger.error(() -> "Can't get AP domain from SSID LINK");
                    throw new EncodedException(ErrorCode.CISCO_PORTAL_SSID_MISCONFIGURED);
                }
                if (StringUtils.isEmpty(parameters.getServiceDomain())) {
                    logger.error(() -> "Can't get service domain from SSID");
                    throw new EncodedException(ErrorCode.CISCO_PORTAL_SSID_MISCONFIGURED);
                }
                return true;
            };

    /**
     * Curried so the request's WLAN name is bound before the parameters are known; the match is
     * exact and case-sensitive, and a mismatch throws rather than filtering.
     */
    private final Function<String, Predicate<SSIDParametersByUUID>> validateWlanSsidName =
            wlanName -> parameters -> {
                if (!wlanName.equals(parameters.getSsidName())) {
                    logger.error(() -> "Cisco WLAN Name '" + wlanName + "' doesn't matches SoftWLC configured SSID Name '" + parameters.getSsidName() + "'");
                    throw new EncodedException(ErrorCode.CISCO_PORTAL_SSID_MISCONFIGURED);
                }
                return true;
            };

    /**
     * UUID.fromString throws on a malformed string; Try turns that into false, so a non-UUID
     * segment only empties the Optional.
     */
    private final Predicate<String> uuidValidator =
            uuid -> Try.of(() -> UUID.fromString(uuid))
                    .map(validatedUuid -> true)
                    .getOrElse(false);

    /**
     * Writes the looked-up values under the session keys the other parsers store to and fall back
     * on ("name", "domain", "ssid", "ap.domain"), so later requests can read them without the
     * Cisco parameters.
     */
    private void addSSIDParametersInSession(HttpServletRequest request, SSIDParametersByUUID parameters) {
        HttpSession session = request.getSession();
        session.setAttribute("name", parameters.getPortalName());
        session.setAttribute("ap.domain", parameters.getGeoDomain());
        session.setAttribute("domain", parameters.getServiceDomain());
        session.setAttribute("ssid", parameters.getSsidName());
    }

    @Override
    public EncodedException getMandatoryMissingException() {
        return new EncodedException(ErrorCode.CISCO_REQUEST_PARAMETER_NOT_FOUND);
    }
}
