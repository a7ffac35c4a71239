/*
 * Builds or reuses a BrasSession from request parameters, completes it through PCRF lookups and
 * caches it in "brasSessionsCache". getSession first parses the three identifying values. It
 * reuses the HTTP session's stored router session when that equals a fresh candidate; otherwise it
 * fills a new one keyed by a random UUID. The subnet and open-session lookups run only while their
 * fields are still null, but the status query runs on every call and decides authorization.
 * Parameter parsing and the missing-parameter error come from RequestParser.
 */
package org.cyberix.portal.app.pipeline.specific;

import com.github.benmanes.caffeine.cache.Cache;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.exception.PcrfUnavailableException;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.BrasSessionDescriptor;
import org.cyberix.portal.object.BrasSessionStatus;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.service.PcrfService;
import org.cyberix.softwlc.pcrf.client.model.Session;
import org.cyberix.softwlc.pcrf.client.model.SessionsReply;
import org.cyberix.softwlc.pcrf.client.model.SubnetReply;
import org.springframework.stereotype.Component;

@Component("bras")
public class BrasSessionFactory implements RouterSessionFactory, RequestParser {
    private static final Logger logger = LogManager.getFormatterLogger(BrasSessionFactory.class);

    private final Cache<String, BrasSession> sessionCache;
    private final PcrfService pcrfService;

    public BrasSessionFactory(CacheManager cacheManager, PcrfService pcrfService) {
        sessionCache = cacheManager.getCache("brasSessionsCache");
        this.pcrfService = pcrfService;
    }

    @Override
    public BrasSession getSession(HttpServletRequest request) {
        String sessionId = parseFromRequest(request, "sessionId", "sessionId", Boolean.TRUE);
        String nasIp = parseFromRequest(request, "nasIp", "nas.ip", Boolean.TRUE);
        String vrfName = parseFromRequest(request, "vrf", "vrf", Boolean.TRUE);
        HttpSession httpSession = request.getSession();
        BrasSession newSession = new BrasSession(sessionId, vrfName, nasIp);
        BrasSession session;

        // The stored attribute may belong to another factory or be absent; equals decides whether
        // it can be reused, and anything that does not match leads to a new session.
        RouterSession existingSession = (RouterSession) httpSession.getAttribute("routerSession");
        if (newSession.equals(existingSession)) {
            session = (BrasSession) existingSession;
        } else {
            // This random key replaces the session id the request supplied, and it is the key
            // under which the session is cached at both puts.
            String brasSessionKey = UUID.randomUUID().toString();
            String clientIp = parseFromRequest(request, "clientIp", "client.ip", Boolean.TRUE);
            String clientMac = parseFromRequest(request, "clientMac", "client.mac", Boolean.TRUE);
            // Both location parameters are stored under the "ssid" session key. If only loc
            // arrives, the mandatory L2loc read falls back to that just-stored loc value instead
            // of failing.
            String location = parseFromRequest(request, "loc", "ssid", Boolean.FALSE);
            String l2Location = parseFromRequest(request, "L2loc", "ssid", Boolean.TRUE);
            String routerMac = parseFromRequest(request, "nas.mac", "nas.mac", Boolean.FALSE);

            newSession.setUserIp(clientIp);
            newSession.setUserMac(clientMac);
            newSession.setSsidName(l2Location == null ? location : l2Location);
            newSession.setLocationType(l2Location == null ? "loc" : "L2loc");
            newSession.setSessionId(brasSessionKey);
            newSession.setRouterMac(routerMac);

            sessionCache.put(brasSessionKey, newSession);

            session = newSession;
        }

        // Running the lookups only while fields are null lets a reused session skip these PCRF
        // calls once they have filled it. An empty open-session reply leaves the fields null, so
        // that lookup is tried again on the next request.
        if (session.getPortalName() == null || session.getUserDomain() == null)
            lookupSubnet(session);

        if (session.getUserName() == null || session.getApDomain() == null)
            lookupOpenSession(session);

        // Status is queried on every call, so authorization follows PCRF's current answer rather
        // than the value held on a reused session.
        querySessionStatus(session);

        // Stores the session again so the cache holds the values filled in by the lookups and the
        // status query.
        sessionCache.put(session.getSessionId(), session);
        return session;
    }

    /**
     * Asks PCRF for the L2 subnet by VRF, router IP and SSID, then overwrites the SSID, portal
     * name and user domain with its answer. A PCRF error becomes L2_SUBNET_NOT_FOUND, and a reply
     * without data fails with a plain RuntimeException.
     */
    private void lookupSubnet(final BrasSession brasSession) {
        final SubnetReply subnet;
        try {
            subnet = pcrfService.findL2Subnet(brasSession.getVrf(), brasSession.getRouterIp(), brasSession.getSsidName());
        } catch (CyberixException e) {
            throw new EncodedException(ErrorCode.L2_SUBNET_NOT_FOUND);
        }
        logger.debug("Get pcrf subnet: %s", subnet);

        if (subnet.getData() == null) {
            logger.error("Failed to get portal info from pcrf");
            throw new RuntimeException("No data in PCRF response");
        }

        brasSession.setSsidName(subnet.getData().getSsidName());
        brasSession.setPortalName(subnet.getData().getPortalId());
        brasSession.setUserDomain(subnet.getData().getUserDomain());
    }

    /**
     * Only the first open session in the reply supplies the user name and AP domain; a PCRF error
     * is wrapped in a RuntimeException.
     */
    private void lookupOpenSession(final BrasSession session) {
        final SessionsReply reply;
        try {
            reply = pcrfService.getOpenSessions(session.getSessionId(), session.getVrf(), session.getRouterIp());
        } catch (CyberixException e) {
            throw new RuntimeException(e);
        }

        logger.debug("Get open sessions: %s", reply);

        if (!reply.getData().isEmpty()) {
            Session brasClientSession = reply.getData().get(0);
            session.setUserName(brasClientSession.getUserName());
            session.setApDomain(brasClientSession.getApDomain());
        }
    }

    private void querySessionStatus(BrasSession session) {
        BrasSessionDescriptor descriptor = new BrasSessionDescriptor(session.getSessionId(), session.getRouterIp(), session.getVrf());
        BrasSessionStatus status;
        try {
            status = pcrfService.sessionQuery(descriptor);
        } catch (PcrfUnavailableException e) {
            e.setBrasSession(session);
            throw e;
        } catch (CyberixException e) {
            throw new RuntimeException(e);
        }
        session.setStatus(status);
        // Only the AUTH status authorizes; any other status, including null, leaves the session
        // unauthorized.
        session.setAuthorized(status == BrasSessionStatus.AUTH);
    }

    @Override
    public EncodedException getMandatoryMissingException() {
        return new EncodedException(ErrorCode.BRAS_PARAM_MISSING);
    }
}
