package org.cyberix.softwlc.pcrf.client.api;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.cyberix.softwlc.pcrf.client.model.MacRequest;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.cyberix.stubs.DataFiles;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the maker's PCRF client library: the PCRF's state, kept in memory and
 * seeded once from the JSON file named by the system property {@code stubs.pcrf.data} (default:
 * the classpath copy {@code stubs/pcrf.json}): the L2 subnets of the BRAS, its open sessions and
 * the registered MAC addresses.
 */
final class PcrfData {

    static final String PROPERTY = "stubs.pcrf.data";

    final List<JSONObject> subnets = new ArrayList<>();
    final Map<String, BrasSession> sessions = new ConcurrentHashMap<>();
    final Map<String, MacRequest> macs = new ConcurrentHashMap<>();
    final int maxSessionsPerUser;

    private PcrfData(JSONObject data) {
        data.getJSONArray("subnets").forEach(subnet -> subnets.add((JSONObject) subnet));
        JSONArray seeded = data.getJSONArray("sessions");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject item = seeded.getJSONObject(i);
            BrasSession session = new BrasSession(item.getString("sessionId"), item.getString("nasIp"),
                    item.getString("vrf"), item.optString("apDomain", null));
            session.status = PcrfErrorCode.valueOf(item.optString("status", PcrfErrorCode.sessionNewUser.name()));
            session.userName = item.optString("userName", null);
            session.userDomain = item.optString("userDomain", null);
            sessions.put(key(session.sessionId, session.nasIp, session.vrf), session);
        }
        JSONArray registered = data.getJSONArray("macs");
        for (int i = 0; i < registered.length(); i++) {
            JSONObject item = registered.getJSONObject(i);
            MacRequest mac = new MacRequest();
            mac.setMac(item.getString("mac"));
            mac.setUserName(item.getString("userName"));
            mac.setUserDomain(item.getString("userDomain"));
            mac.setExpires(item.getString("expires"));
            mac.setOpenTimeout(item.optInt("openTimeout", 0));
            macs.put(key(mac.getMac(), mac.getUserDomain()), mac);
        }
        maxSessionsPerUser = data.optInt("maxSessionsPerUser", Integer.MAX_VALUE);
    }

    static PcrfData get() {
        return Holder.INSTANCE;
    }

    /** The data, read once, when first asked for. */
    private static final class Holder {
        static final PcrfData INSTANCE = new PcrfData(DataFiles.load(PROPERTY, "stubs/pcrf.json"));
    }

    static String key(String... parts) {
        return String.join("|", parts);
    }

    BrasSession session(String sessionId, String nasIp, String vrf) {
        return sessions.get(key(sessionId, nasIp, vrf));
    }

    /** The registration of the MAC in the domain, unless it has expired. */
    MacRequest mac(String mac, String domain) {
        MacRequest found = macs.get(key(mac, domain));
        return found != null && Instant.parse(found.getExpires()).isAfter(Instant.now()) ? found : null;
    }

    List<BrasSession> authorizedSessions(String userName, String userDomain) {
        return sessions.values().stream()
                .filter(session -> session.status == PcrfErrorCode.sessionAuth)
                .filter(session -> userName == null || userName.equals(session.userName))
                .filter(session -> userDomain == null || userDomain.equals(session.userDomain))
                .collect(Collectors.toList());
    }

    /** A subscriber's session on the BRAS and its state. */
    static final class BrasSession {
        final String sessionId;
        final String nasIp;
        final String vrf;
        final String apDomain;
        volatile PcrfErrorCode status = PcrfErrorCode.sessionNewUser;
        volatile String userName;
        volatile String userDomain;

        BrasSession(String sessionId, String nasIp, String vrf, String apDomain) {
            this.sessionId = sessionId;
            this.nasIp = nasIp;
            this.vrf = vrf;
            this.apDomain = apDomain;
        }

        boolean matches(String nasIp, String vrf, String sessionId, String userName, String userDomain) {
            return (nasIp == null || nasIp.equals(this.nasIp)) && (vrf == null || vrf.equals(this.vrf))
                    && (sessionId == null || sessionId.equals(this.sessionId))
                    && (userName == null || userName.equals(this.userName))
                    && (userDomain == null || userDomain.equals(this.userDomain));
        }
    }
}
