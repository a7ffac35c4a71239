package org.cyberix.softwlc.pcrf.client.api;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cyberix.softwlc.pcrf.client.model.ParamLong;
import org.cyberix.softwlc.pcrf.client.model.ParamPair;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.model.Session;
import org.cyberix.softwlc.pcrf.client.model.SessionsReply;
import org.cyberix.softwlc.pcrf.client.model.SessionsStatReply;
import org.cyberix.softwlc.pcrf.client.model.SessionsStatRequest;
import org.cyberix.softwlc.pcrf.client.model.Subnet;
import org.cyberix.softwlc.pcrf.client.model.SubnetReply;
import org.cyberix.softwlc.pcrf.client.tools.ApiClient;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.json.JSONObject;

/**
 * Stand-in for the maker's PCRF client library (module stubs): subnet and session look-ups and
 * the renewal of a subscriber's service, done on the state of {@link PcrfData}.
 */
public class ServiceApi {

    private final PcrfData data = PcrfData.get();

    /**
     * The ApiClient is ignored in this stub, so its base path and timeouts change nothing and
     * every answer is read from PcrfData, unlike the real client, which sends each call through
     * its ApiClient.
     */
    public ServiceApi(ApiClient apiClient) {
    }

    /** The subnet of the BRAS (and VRF) that serves the location the access point reports. */
    public SubnetReply findL2Subnet(String nasIp, String tplSerialNumber, String vrf) throws ApiException {
        for (JSONObject subnet : data.subnets) {
            if (subnet.getString("nasIp").equals(nasIp) && subnet.getString("vrf").equals(vrf)
                    && (!subnet.has("location") || subnet.getString("location").equals(tplSerialNumber))) {
                return new SubnetReply(PcrfErrorCode.success.getCode(), Collections.emptyList(),
                        new Subnet(subnet.getString("ssidName"), subnet.getString("portalId"),
                                subnet.getString("userDomain")));
            }
        }
        return new SubnetReply(PcrfErrorCode.subnetNotFound.getCode(), List.of(String.valueOf(tplSerialNumber)), null);
    }

    /** The sessions matching every filter given (null filters take all), one page of them. */
    public SessionsReply getOpenSessions(String nasIp, String vrf, String sessionId, String userName,
                                         String userDomain, String userIp, Integer limit, Integer offset)
            throws ApiException {
        List<Session> found = data.sessions.values().stream()
                .filter(session -> session.matches(nasIp, vrf, sessionId, userName, userDomain))
                .skip(offset == null ? 0 : offset)
                .limit(limit == null ? Long.MAX_VALUE : limit)
                .map(session -> new Session(session.sessionId, session.userName, session.apDomain))
                .collect(Collectors.toList());
        return new SessionsReply(PcrfErrorCode.success.getCode(), Collections.emptyList(), found);
    }

    /** Gives a session whose quota ran out its service again. */
    public Reply reinitPersonalService(String nasIp, String vrf, String sessionId, String accountService,
                                       String userName, String userDomain) throws ApiException {
        PcrfData.BrasSession session = data.session(sessionId, nasIp, vrf);
        if (session == null) {
            return RadiusApi.reply(PcrfErrorCode.subscriberSessionNotFound, sessionId);
        }
        if (session.status != PcrfErrorCode.sessionNewUser) {
            session.status = PcrfErrorCode.sessionAuth;
        }
        return RadiusApi.reply(PcrfErrorCode.success);
    }

    /** For each type asked ("active"), the number of authorized sessions matching user_name and user_domain. */
    public SessionsStatReply getOpenSessionsStat(SessionsStatRequest request) throws ApiException {
        String userName = param(request, "user_name");
        String userDomain = param(request, "user_domain");
        List<ParamLong> counts = request.getType().stream()
                .map(type -> new ParamLong(type, "active".equals(type)
                        ? data.authorizedSessions(userName, userDomain).size() : 0))
                .collect(Collectors.toList());
        return new SessionsStatReply(PcrfErrorCode.success.getCode(), Collections.emptyList(), counts);
    }

    private static String param(SessionsStatRequest request, String name) {
        return request.getAvpair().stream()
                .filter(pair -> name.equals(pair.getPname()))
                .map(ParamPair::getPvalue)
                .findFirst()
                .orElse(null);
    }
}
