package org.cyberix.softwlc.pcrf.client.api;

import java.util.Arrays;
import java.util.Collections;

import org.cyberix.softwlc.pcrf.client.model.AccountLoggonRequest;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.model.SessionDisconnectReply;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;

/**
 * Stand-in for the maker's PCRF client library (module stubs): logon, status and disconnection
 * of BRAS sessions, done on the sessions of {@link PcrfData}.
 */
public class RadiusApi {

    private final PcrfData data = PcrfData.get();

    public RadiusApi(ApiClient apiClient) {
    }

    /**
     * Authorizes the session for the user; a session already authorized answers
     * alreadyAuthorized, a user holding the most sessions allowed answers
     * authorizationSimultaneousLimitReached.
     */
    public Reply accountLoggon(AccountLoggonRequest request) throws ApiException {
        PcrfData.BrasSession session = data.session(request.getSession(), request.getNasIp(), request.getVrf());
        if (session == null) {
            return reply(PcrfErrorCode.subscriberSessionNotFound, request.getSession());
        }
        synchronized (data) {
            if (session.status == PcrfErrorCode.sessionAuth) {
                return reply(PcrfErrorCode.alreadyAuthorized);
            }
            if (data.authorizedSessions(request.getUserName(), request.getDomain()).size() >= data.maxSessionsPerUser) {
                return reply(PcrfErrorCode.authorizationSimultaneousLimitReached, request.getUserName());
            }
            session.userName = request.getUserName();
            session.userDomain = request.getDomain();
            session.status = PcrfErrorCode.sessionAuth;
        }
        return reply(PcrfErrorCode.accountLoggonSuccess);
    }

    /** Answers with the session's status code. */
    public Reply sessionQuery(String sessionId, String nasIp, String vrf) throws ApiException {
        PcrfData.BrasSession session = data.session(sessionId, nasIp, vrf);
        return reply(session == null ? PcrfErrorCode.sessionWrongStatus : session.status);
    }

    /** Authorizes the session of a subscriber known by its MAC address. */
    public Reply acceptAccount(String userMac, String userDomain, String sessionId, String nasIp, String vrf)
            throws ApiException {
        PcrfData.BrasSession session = data.session(sessionId, nasIp, vrf);
        if (session == null) {
            return reply(PcrfErrorCode.subscriberSessionNotFound, sessionId);
        }
        session.userName = userMac;
        session.userDomain = userDomain;
        session.status = PcrfErrorCode.sessionAuth;
        return reply(PcrfErrorCode.success);
    }

    /** Leaves the session unauthorized. */
    public Reply rejectAccount(String userMac, String userDomain, String sessionId, String nasIp, String vrf)
            throws ApiException {
        PcrfData.BrasSession session = data.session(sessionId, nasIp, vrf);
        if (session == null) {
            return reply(PcrfErrorCode.subscriberSessionNotFound, sessionId);
        }
        session.status = PcrfErrorCode.sessionNewUser;
        return reply(PcrfErrorCode.success);
    }

    /** Ends the session's authorization; with kick the BRAS drops the session altogether. */
    public SessionDisconnectReply disconnectAccount(String sessionId, String nasIp, String vrf, boolean kick,
                                                    String userName, String userDomain, String reason,
                                                    boolean force) throws ApiException {
        PcrfData.BrasSession session = data.session(sessionId, nasIp, vrf);
        if (session == null) {
            return new SessionDisconnectReply(PcrfErrorCode.subscriberSessionNotFound.getCode(), Arrays.asList(sessionId));
        }
        if (kick) {
            data.sessions.remove(PcrfData.key(sessionId, nasIp, vrf));
        } else {
            session.status = PcrfErrorCode.sessionNewUser;
            session.userName = null;
            session.userDomain = null;
        }
        return new SessionDisconnectReply(PcrfErrorCode.success.getCode(), Collections.emptyList());
    }

    static Reply reply(PcrfErrorCode code, String... args) {
        return new Reply(code.getCode(), Arrays.asList(args));
    }
}
