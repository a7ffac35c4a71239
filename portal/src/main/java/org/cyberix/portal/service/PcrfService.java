/*
 * Wraps the PCRF client API for the portal: account logon, session status, accept, reject and
 * disconnect, subnet and session lookups, and MAC-to-user registration. Each method that contacts
 * PCRF borrows a PcrfClient from the shared pool through getPcrfClient, makes one remote call, and
 * hands the client back in a finally block. Two named Caffeine caches are shared across calls.
 * userCache maps a MAC and domain to the user registered for it, and statusCache maps a session
 * descriptor to its last known status; registerUserMac, removeUserMac and removeSession keep them
 * in step with PCRF. Remote failures arrive as ApiException and leave as CyberixException, and
 * accountLogon and sessionQuery raise the PcrfUnavailableException subtype when I/O caused the
 * failure.
 */
package org.cyberix.portal.service;

import com.github.benmanes.caffeine.cache.Cache;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.commons.pcrf.PcrfClient;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.PcrfUnavailableException;
import org.cyberix.portal.object.BrasSessionDescriptor;
import org.cyberix.portal.object.BrasSessionStatus;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.objectpool.pcrf.PcrfPool;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.softwlc.pcrf.client.api.MacApi;
import org.cyberix.softwlc.pcrf.client.api.RadiusApi;
import org.cyberix.softwlc.pcrf.client.api.ServiceApi;
import org.cyberix.softwlc.pcrf.client.errors.PcrfErrorCodeConstructor;
import org.cyberix.softwlc.pcrf.client.errors.PcrfReplyValidator;
import org.cyberix.softwlc.pcrf.client.model.AccountLoggonRequest;
import org.cyberix.softwlc.pcrf.client.model.MacReply;
import org.cyberix.softwlc.pcrf.client.model.MacRequest;
import org.cyberix.softwlc.pcrf.client.model.ParamLong;
import org.cyberix.softwlc.pcrf.client.model.ParamPair;
import org.cyberix.softwlc.pcrf.client.model.Reply;
import org.cyberix.softwlc.pcrf.client.model.SessionDisconnectReply;
import org.cyberix.softwlc.pcrf.client.model.SessionsReply;
import org.cyberix.softwlc.pcrf.client.model.SessionsStatReply;
import org.cyberix.softwlc.pcrf.client.model.SessionsStatRequest;
import org.cyberix.softwlc.pcrf.client.model.SubnetReply;
import org.cyberix.softwlc.pcrf.client.tools.ApiException;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.jetbrains.annotations.NotNull;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Profile("default")
@Component
public class PcrfService {

    private static final Logger logger = LogManager.getFormatterLogger(PcrfService.class);

    // Cached marker for MACs that PCRF reported as not found
    private static final NameDomain NULL_REPLY_STUB = new NameDomain(null, null);

    /**
     * Source of PcrfClient instances; each method pairs its borrow with returnObject in a finally
     * block so a thrown call still returns the client.
     */
    private final PcrfPool pcrfPool;

    /**
     * Key is NameDomain(mac, macDomain) and value is NameDomain(userName, userDomain), or
     * NULL_REPLY_STUB when PCRF answered macNotFound.
     */
    private final Cache<NameDomain, NameDomain> userCache;
    /**
     * Keyed by the whole session descriptor; quota-exceeded statuses are removed again on the read
     * that returns them, so only other statuses stay here.
     */
    private final Cache<BrasSessionDescriptor, BrasSessionStatus> statusCache;


    public PcrfService(PcrfPool pcrfPool, CacheManager manager) {
        this.pcrfPool = pcrfPool;
        userCache = manager.getCache("pcrfUserCache");
        statusCache = manager.getCache("brasSessionStatusCache");
    }

    /**
     * Returns the PCRF result code instead of throwing on a non-success code, so the caller
     * decides what each code means. An IOException in the cause chain becomes
     * PcrfUnavailableException; any other API error becomes a plain CyberixException.
     */
    public PcrfErrorCode accountLogon(BrasSessionDescriptor brasSessionDescriptor, String phone, String password, String domain) throws CyberixException {
        String sessionId = brasSessionDescriptor.getSessionId();
        PcrfClient pcrfClient = getPcrfClient();
        try {
            RadiusApi radiusApi = pcrfClient.getRadiusApi();
            // The phone is sent as the user name, while session id, VRF and NAS IP tell PCRF which
            // BRAS session to bind the account to.
            AccountLoggonRequest request = new AccountLoggonRequest()
                    .session(sessionId)
                    .userName(phone)
                    .userPassword(password)
                    .domain(domain)
                    .vrf(brasSessionDescriptor.getVrf())
                    .nasIp(brasSessionDescriptor.getNasIp());
            logger.debug("Account logon request: %s", request);
            Reply reply = radiusApi.accountLoggon(request);
            logger.trace("PCRF reply: %s", reply);
            // Failure codes are also returned as enum values rather than thrown, so only transport
            // or API errors reach the catch block.
            return PcrfErrorCodeConstructor.construct(reply.getCode());
        } catch (ApiException e) {
            String message = "Failed to logon account " + sessionId;
            // Separates network failures from other API errors so callers can react to PCRF being
            // unreachable.
            if (isUnavailable(e)) {
                throw new PcrfUnavailableException(message, e);
            } else {
                throw new CyberixException(message, e);
            }
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    @NotNull
    public BrasSessionStatus sessionQuery(BrasSessionDescriptor brasSessionDescriptor) throws CyberixException {
        String sessionId = brasSessionDescriptor.getSessionId();
        // A cache hit skips PCRF entirely and goes straight to the quota check below.
        BrasSessionStatus sessionStatus = statusCache.getIfPresent(brasSessionDescriptor);
        if (sessionStatus == null) {
            PcrfClient pcrfClient = getPcrfClient();
            try {
                RadiusApi radiusApi = pcrfClient.getRadiusApi();
                Reply reply = radiusApi.sessionQuery(sessionId, brasSessionDescriptor.getNasIp(), brasSessionDescriptor.getVrf());
                logger.trace("PCRF reply: %s", reply);
                PcrfErrorCode sessionStatusCode = PcrfErrorCodeConstructor.construct(reply.getCode());
                sessionStatus = BrasSessionStatus.from(sessionStatusCode);
                // The status is cached before the quota switch, which may remove it again at once.
                statusCache.put(brasSessionDescriptor, sessionStatus);
            } catch (ApiException e) {
                String message = "Failed to query session " + sessionId;
                if (isUnavailable(e)) {
                    throw new PcrfUnavailableException(message, e);
                } else {
                    throw new CyberixException(message, e);
                }
            } finally {
                pcrfPool.returnObject(pcrfClient);
            }
        }
        // Quota-exceeded statuses are evicted right after being returned, so a top-up becomes
        // visible on the next query. Example: the first call gets TIME_EXCEEDED from PCRF, caches
        // it and evicts it, so a second call asks PCRF again. Other statuses keep being served
        // from the cache until removeSession or the cache drops them.
        switch (sessionStatus) {
            case VOLUME_EXCEEDED:
            case TIME_EXCEEDED:
            case BOTH_QUOTA_EXCEEDED:
                statusCache.invalidate(brasSessionDescriptor);
                break;
        }
        return sessionStatus;
    }

    /**
     * After this, the next sessionQuery for this descriptor goes to PCRF instead of the cache.
     */
    public void removeSession(@NotNull BrasSessionDescriptor brasSessionDescriptor) {
        statusCache.invalidate(brasSessionDescriptor);
    }

    public void runAccept(String sessionId, String vrf, String nasIp, String userDomain, String userMac) throws CyberixException {
        PcrfClient pcrfClient = getPcrfClient();
        try {
            RadiusApi radiusApi = pcrfClient.getRadiusApi();
            // The client takes the MAC and domain first, then session, NAS IP and VRF, which is a
            // different order from this method's parameters.
            Reply reply = radiusApi.acceptAccount(userMac, userDomain, sessionId, nasIp, vrf);
            logger.trace("PCRF reply: %s", reply);
            // Checks the reply code, with the current request locale used for any message.
            // Transport errors below are always plain CyberixException and never the "unavailable"
            // subtype.
            PcrfReplyValidator.validate(reply, LocaleUtils.getCurrent().toLocale());
        } catch (ApiException e) {
            throw new CyberixException("Failed to accept " + sessionId, e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    public void runReject(String sessionId, String vrf, String nasIp, String userDomain, String userMac) throws CyberixException {
        PcrfClient pcrfClient = getPcrfClient();
        try {
            RadiusApi radiusApi = pcrfClient.getRadiusApi();
            // Same argument order as acceptAccount, and the same error handling as runAccept.
            Reply reply = radiusApi.rejectAccount(userMac, userDomain, sessionId, nasIp, vrf);
            logger.trace("PCRF reply: %s", reply);
            PcrfReplyValidator.validate(reply, LocaleUtils.getCurrent().toLocale());
        } catch (ApiException e) {
            throw new CyberixException("Failed to reject " + sessionId, e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    public void disconnectAccount(String sessionId, String vrf, String nasIp, boolean kick, String phoneNumber, String domain) throws CyberixException {
        PcrfClient pcrfClient = getPcrfClient();
        try {
            RadiusApi radiusApi = pcrfClient.getRadiusApi();
            // The kick flag is passed through unchanged; the last two arguments are fixed at null
            // and false.
            SessionDisconnectReply reply = radiusApi.disconnectAccount(sessionId, nasIp, vrf, kick, phoneNumber, domain, null, false);
            logger.trace("PCRF reply: %s", reply);
            // A non-success disconnect code is handled by the validator, using the current request
            // locale for its message.
            PcrfReplyValidator.validate(reply, LocaleUtils.getCurrent().toLocale());
        } catch (ApiException e) {
            throw new CyberixException("Failed to disconnect account " + phoneNumber + "(session " + sessionId + ")", e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    public SubnetReply findL2Subnet(String vrf, String nasIp, String tplSerialNumber) throws CyberixException {
        PcrfClient pcrfClient = getPcrfClient();
        try {
            ServiceApi serviceApi = pcrfClient.getServiceApi();
            SubnetReply reply = serviceApi.findL2Subnet(nasIp, tplSerialNumber, vrf);
            logger.trace("PCRF reply: %s", reply);
            // Uses the English locale rather than the request locale, so any validation message is
            // English whoever made the request.
            PcrfReplyValidator.validate(reply, Locale.ENGLISH);
            return reply;
        } catch (ApiException e) {
            // The serial number, NAS IP and VRF appear only in this log line; the thrown exception
            // carries just a generic message.
            logger.error(String.format("Failed to find L2 subnet for %s at %s (%s)", tplSerialNumber, nasIp, vrf));
            throw new CyberixException("Failed to find L2 subnet", e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    public SessionsReply getOpenSessions(String sessionId, String vrf, String nasIp) throws CyberixException {
        PcrfClient pcrfClient = getPcrfClient();
        try {
            ServiceApi serviceApi = pcrfClient.getServiceApi();
            // Filters by NAS IP, VRF and session id, and leaves the other three filters null.
            SessionsReply sessionsReply = serviceApi.getOpenSessions(nasIp, vrf, sessionId, null, null, null, 1, 0);
            logger.trace("PCRF reply: %s", sessionsReply);
            PcrfReplyValidator.validate(sessionsReply, Locale.ENGLISH);
            return sessionsReply;
        } catch (ApiException e) {
            throw new CyberixException("Failed to get open sessions", e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    public Reply reinitPersonalService(String sessionId, String vrf, String nasIp, String accountService, String phoneNumber, String domain) throws CyberixException {
        PcrfClient pcrfClient = getPcrfClient();
        try {
            ServiceApi serviceApi = pcrfClient.getServiceApi();
            // The reply goes back without PcrfReplyValidator, so the caller has to check its code
            // itself.
            return serviceApi.reinitPersonalService(nasIp, vrf, sessionId, accountService, phoneNumber, domain);
        } catch (ApiException e) {
            throw new CyberixException("Failed to extend quota for session " + sessionId, e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    @Nullable
    public NameDomain getUserByMac(@NotNull String mac, @NotNull String macDomain) throws CyberixException {
        NameDomain userKey = new NameDomain(mac, macDomain);
        NameDomain cachedReply = userCache.getIfPresent(userKey);

        // The stub check must come before the null check because the stub is non-null. A stub
        // means PCRF already said the MAC is unknown, while null means nothing is cached yet.
        if (NULL_REPLY_STUB.equals(cachedReply)) {
            logger.debug("User " + formatUser(userKey) + " does not exist by cached NULL-reply stub");
            return null;
        } else if (cachedReply != null) {
            logger.debug("Retrieved cached PCRF user " + formatUser(userKey));
            return cachedReply;
        }

        logger.debug("Retrieving user from PCRF " + formatUser(userKey));

        PcrfClient pcrfClient = getPcrfClient();
        try {
            MacApi macApi = pcrfClient.getMacApi();
            MacReply reply = macApi.getMac(mac, macDomain);

            // macNotFound is handled before the validator, so an unknown MAC gives null and caches
            // the stub, which spares PCRF repeat lookups for that MAC.
            if (reply.getCode().intValue() == PcrfErrorCode.macNotFound.getCode()) {
                logger.debug("User " + formatUser(userKey) + " does not exist in PCRF; stubbing with NULL-reply");
                userCache.put(userKey, NULL_REPLY_STUB);
                return null;
            }

            // Any other non-success code goes to the validator with the current request locale.
            PcrfReplyValidator.validate(reply, LocaleUtils.getCurrent().toLocale());
            // Only a successful reply reaches this line, and its user name and domain become the
            // cached value.
            NameDomain userData = new NameDomain(reply.getData().getUserName(), reply.getData().getUserDomain());
            userCache.put(userKey, userData);
            return userData;
        } catch (ApiException e) {
            throw new CyberixException("Failed to get user by MAC " + formatUser(userKey), e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    public int getSessionStat(@NotNull String userName, @NotNull String userDomain) throws CyberixException {
        PcrfClient pcrfClient = getPcrfClient();
        try {
            ServiceApi serviceApi = pcrfClient.getServiceApi();
            // Asks for the "active" count, filtered by the user_name and user_domain attribute
            // pairs.
            SessionsStatRequest request = new SessionsStatRequest();
            List<ParamPair> paramPairs = new ArrayList<>(2);
            paramPairs.add(new ParamPair().pname("user_name").pvalue(userName));
            paramPairs.add(new ParamPair().pname("user_domain").pvalue(userDomain));
            request.setAvpair(paramPairs);
            request.addTypeItem("active");

            SessionsStatReply reply = serviceApi.getOpenSessionsStat(request);
            List<ParamLong> list = reply.getData();

            // Only the first value in the reply data counts, and an empty list gives 0. Example:
            // data [3, 5] gives 3. The long is narrowed to int by a plain cast, and the reply code
            // is not validated.
            return (int) list.stream()
                    .mapToLong(ParamLong::getPvalue)
                    .findFirst()
                    .orElse(0);
        } catch (ApiException e) {
            throw new CyberixException(String.format("Failed to get open sessions for %s@%s", userName, userDomain), e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    public void removeUserMac(@NotNull String mac, @NotNull String macDomain) throws CyberixException {
        // The cache entry is dropped before the remote delete, so even if deleteMac fails, the
        // next getUserByMac asks PCRF instead of serving the old mapping.
        invalidateUser(mac, macDomain);
        NameDomain userKey = new NameDomain(mac, macDomain);
        PcrfClient pcrfClient = getPcrfClient();
        logger.debug("Remove PCRF user MAC: %s@%s", mac, macDomain);
        try {
            MacApi macApi = pcrfClient.getMacApi();
            macApi.deleteMac(mac, macDomain);
        } catch (ApiException e) {
            throw new CyberixException("Failed to remove user's MAC from PCRF " + formatUser(userKey), e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    public void registerUserMac(@NotNull String mac, @NotNull String msisdn,
                                @NotNull String macDomain, @NotNull Instant expires,
                                @NotNull Duration openSessionTimeout) throws CyberixException {
        NameDomain userKey = new NameDomain(mac, macDomain);
        PcrfClient pcrfClient = getPcrfClient();
        // Math.toIntExact throws ArithmeticException if the seconds do not fit in an int. Example:
        // 90 minutes gives 5400.
        int openSessionSeconds = Math.toIntExact(openSessionTimeout.getSeconds());
        try {
            logger.debug("Registering user %s@%s in PCRF; MAC: %s; expiresDate: %s; openSessionTimeout: %s", msisdn, macDomain, mac, expires, openSessionTimeout);

            MacApi macApi = pcrfClient.getMacApi();
            MacRequest macRequest = new MacRequest();
            // Instant.toString gives ISO-8601 text in UTC.
            macRequest.setExpires(expires.toString());
            macRequest.setOpenTimeout(openSessionSeconds);
            macRequest.setUserDomain(macDomain);
            macRequest.setUserName(msisdn);
            macRequest.setMac(mac);
            macApi.insertMac(macRequest);
            // The cache is written only after insertMac succeeds. This replaces any cached
            // NULL_REPLY_STUB, so the next lookup returns this user without calling PCRF.
            userCache.put(userKey, new NameDomain(msisdn, macDomain));
        } catch (ApiException e) {
            throw new CyberixException("Failed to register user's MAC in PCRF " + formatUser(userKey), e);
        } finally {
            pcrfPool.returnObject(pcrfClient);
        }
    }

    private boolean isUnavailable(@NotNull ApiException e) {
        // ExceptionUtils.indexOfType walks the whole cause chain and also matches subclasses, so a
        // socket timeout nested inside the ApiException counts as unavailable.
        return ExceptionUtils.indexOfType(e, IOException.class) != -1;
    }

    private void invalidateUser(@NotNull String mac, @NotNull String macDomain) {
        NameDomain user = new NameDomain(mac, macDomain);
        logger.debug("Invalidating cached PCRF user " + formatUser(user));
        userCache.invalidate(user);
    }

    private String formatUser(@NotNull NameDomain user) {
        // The MAC sits in the key's name slot, so it is printed as the name.
        return String.format("{MAC: %s; domain: %s}", user.getName(), user.getDomain());
    }

    /**
     * Any pool failure is wrapped in CyberixException. Each caller must hand the client back through
     * returnObject.
     */
    @NotNull
    private PcrfClient getPcrfClient() throws CyberixException {
        try {
            return pcrfPool.borrowObject();
        } catch (Exception e) {
            throw new CyberixException(e);
        }
    }

}
