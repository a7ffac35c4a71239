/*
 * Authenticates hotspot users against their Mercury account and then authorizes the router session
 * they arrived on. The public authenticate paths look the user up, attach a tariff, compare the
 * password hash and run the package-private authenticate check. Only when that check passes is the
 * user put into authCache, keyed by HotspotKey, and the attempts entry for the MAC cleared.
 * getAuthenticatedUser, stubMac, forgetMac and updateAuthenticatedUser read and write that same
 * cache. authorize picks one of three paths from the RouterSession held in the HTTP session, and
 * it reads the plain password and tariff that authentication stores on the user.
 */
package org.cyberix.portal.auth;

import com.github.benmanes.caffeine.cache.Cache;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.auth.sats.SatsAuthenticator;
import org.cyberix.portal.auth.sats.SatsCode;
import org.cyberix.portal.auth.sats.SatsUser;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.values.PasswordType;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.LocalizedException;
import org.cyberix.portal.exception.MessageException;
import org.cyberix.portal.exception.PcrfUnavailableException;
import org.cyberix.portal.exception.SessionLimitExceedException;
import org.cyberix.portal.object.BrasSession;
import org.cyberix.portal.object.BrasSessionDescriptor;
import org.cyberix.portal.object.CiscoSession;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.object.ObjectGetCodeAttempt;
import org.cyberix.portal.object.RadiusParamComparator;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.service.PcrfService;
import org.cyberix.portal.storage.TariffCacheProxy;
import org.cyberix.portal.tools.MercuryTools;
import org.cyberix.softwlc.pcrf.common.pcrf.PcrfErrorCode;
import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
public class UserAuthenticatorImpl implements UserAuthenticator {
    private static final Logger logger = LogManager.getFormatterLogger(UserAuthenticatorImpl.class);
    /**
     * Orders the access-point reply attributes just before getAPReplyParams returns them, so the
     * response headers come out in this order.
     */
    private static final Comparator<MercuryAttribute> COMPARATOR = new RadiusParamComparator();
    private final PcrfService pcrfService;
    private final MercuryService mercuryService;
    /**
     * Authenticated users by hotspot key. It may also hold HotspotUser.STUB, a marker entry that
     * getAuthenticatedUser reports as null.
     */
    private final Cache<HotspotKey, HotspotUser> authCache;
    /**
     * Keyed by the client MAC string. This class only invalidates entries here, after a user
     * passes every check.
     */
    private final Cache<String, ObjectGetCodeAttempt> attemptsCache;
    private final UserRegistrar registrar;
    private final SatsAuthenticator satsAuthenticator;
    private final PropertiesDao propertiesDao;
    private final PortalsDao portalsDao;
    private final MacStorage macStorage;
    private final TariffCacheProxy tariffCacheProxy;

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    /**
     * Matches each run of digits. Repeated find() calls walk the runs of a name from left to
     * right.
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("\\d+");
    private static final Pattern STATE_ON_PATTERN = Pattern.compile("Cyberix-State-On-\\d+");
    private static final Pattern PERMITTED_IP_PATTERN = Pattern.compile("Cyberix-State-Permitted-Ip\\d+-\\d+");
    /**
     * Simultaneous-Use is treated as a numeric limit only with one of these operators; any other
     * operator skips checkSimultaneousUse entirely.
     */
    private static final List<String> NUMERIC_OPS = Arrays.asList("==", "+=", "==", ">", ">=", "<", "<=", ":=");

    @SuppressWarnings({ "WeakerAccess", "unused" })
    public UserAuthenticatorImpl(PcrfService pcrfService, MercuryService mercuryService,
            CacheManager cacheManager, SatsAuthenticator satsAuthenticator,
            UserRegistrar registrar, MacStorage macStorage, PortalDatabase database,
            TariffCacheProxy tariffCacheProxy) {
        this.pcrfService = pcrfService;
        this.mercuryService = mercuryService;
        this.macStorage = macStorage;
        this.satsAuthenticator = satsAuthenticator;
        this.registrar = registrar;
        this.tariffCacheProxy = tariffCacheProxy;
        propertiesDao = database.getProperties();
        portalsDao = database.getPortals();

        authCache = cacheManager.getCache("authCache");
        attemptsCache = cacheManager.getCache("attemptsCache");
    }

    @Override
    public void authorize(@NotNull HotspotUser user, @NotNull HttpServletRequest request, @NotNull HttpServletResponse response) throws LocalizedException {
        // Unpaid users are refused before any router work, so no PCRF logon or MAC registration
        // happens for them.
        if (user.hasNotPaid()) {
            String message = String.format("User %s didn't pay", user.getName());
            logger.error(message);
            throw new LocalizedException(message, "access.not.paid", user.getName());
        }

        RouterSession router = RouterSession.forHttpSession(request.getSession());
        if (router instanceof BrasSession) {
            String sessionId = ((BrasSession) router).getSessionId();
            String vrfName = ((BrasSession) router).getVrf();
            String nasIpAddress = router.getRouterIp();
            String ssidName = router.getSsidName();
            BrasSessionDescriptor sessionDescriptor = new BrasSessionDescriptor(sessionId, nasIpAddress, vrfName);
            PcrfErrorCode replyCode;

            try {
                // Uses the plain password kept by the password-based authenticate paths. When
                // there is none, as for a user loaded from MAC storage, the stored password
                // attribute value is sent as it is.
                String password = user.getOriginalPassword() == null ? user.getPasswordAttribute().getValue() : user.getOriginalPassword();
                replyCode = pcrfService.accountLogon(sessionDescriptor, user.getName(), password, user.getSsidDomain());
            } catch (PcrfUnavailableException e) {
                e.setBrasSession((BrasSession) router);
                throw e;
            } catch (CyberixException e) {
                throw new LocalizedException(e, "Failed BRAS auth", "pcrf.error");
            }

            // A fresh logon and an already-authorized reply both count as success.
            if (replyCode != PcrfErrorCode.accountLoggonSuccess &&
                    replyCode != PcrfErrorCode.alreadyAuthorized) {
                Object[] messageParams = ArrayUtils.EMPTY_OBJECT_ARRAY;
                String messageKey;

                switch (replyCode) {
                    case authorizationSimultaneousLimitReached:
                        // The MAC is dropped from both MacStorage and the auth cache, so it no
                        // longer maps to this user in either place.
                        macStorage.removeMac(user.getHotspotKey());
                        forgetMac(user.getHotspotKey());
                        messageKey = "auth.commander.account.session.expired";
                        break;
                    case authorizationSsidLocked:
                        messageKey = "auth.commander.ssid.locked";
                        messageParams = new Object[] {ssidName};
                        break;
                    case authorizationOpt82Require:
                        messageKey = "auth.commander.opt82.required";
                        messageParams = new Object[] {ssidName};
                        break;
                    case authorizeInvalidPassword:
                        messageKey = "auth.commander.incorrect.login.password";
                        break;
                    case authorizationLicenseLimitReached:
                        messageKey = "auth.commander.impossible.connect.wifi";
                        break;
                    case subscriberSessionNotFound:
                        messageKey = "auth.commander.session.expired";
                        break;
                    default:
                        messageKey = "auth.commander.bras.unknow.responce.error";
                        break;
                }

                // Each failure code becomes a LocalizedException. Codes not listed above fall back
                // to the unknown-response message key.
                throw new LocalizedException("Failed BRAS auth", messageKey, messageParams);
            } else {
                macStorage.registerMac(user);
                pcrfService.removeSession(sessionDescriptor);
            }
        } else if (router instanceof CiscoSession) {
            // A Cisco router only gets the MAC registered; no PCRF call is made.
            macStorage.registerMac(user);
        } else {
            // A router that is neither BRAS nor Cisco gets the reply attributes as X-Cyberix-CP-
            // response headers.
            List<MercuryAttribute> attributes = getAPReplyParams(user);
            // The username header goes first, followed by one header per attribute in the sorted
            // order built by getAPReplyParams.
            response.addHeader("X-Cyberix-CP-Username", user.getName());
            for (MercuryAttribute param : attributes) {
                String paramName = "X-Cyberix-CP-" + param.getName();
                response.addHeader(paramName, param.getValue());
            }
        }
    }

    /**
     * A pending registration for this MAC can create the Mercury account first, so the lookup
     * below finds a user who has just signed up. The password is then checked, the shared checks
     * run, and access-point users are also registered by MAC and offered to SATS.
     */
    @Override
    public HotspotUser authenticate(@NotNull String login, @NotNull String password, @NotNull HotspotKey key, @NotNull Router router, @Nullable String nasMac) throws CyberixException {
        String clientMac = key.getMac();
        Registration registration = registrar.getRegistration(clientMac);
        String domain = key.getSsid().getDomain();
        // An account is created only when the registration is flagged as new and its User-Name
        // equals the typed login. Any other login is looked up as an existing account.
        if (registration != null && registration.isNewUser()) {
            MercuryAttribute userNameAttr = MercuryTools.findAttribute("User-Name", registration.getAttributes());
            if (userNameAttr != null) {
                String userName = userNameAttr.getValue();
                if (login.equals(userName)) {
                    logger.debug(() -> "Creating new user: " + userName + "@" + domain);
                    mercuryService.createUser(userName, domain, null, registration.getAttributes());
                    registrar.setUserAccountExists(clientMac);
                }
            }
        }

        final MercuryUser mercuryUser = retrieveUser(login, domain);
        HotspotUser user = new HotspotUser(key, mercuryUser);
        setUserTariff(user);

        // A wrong password throws here, before anything is cached or registered.
        checkPassword(user.getPasswordAttribute(), password);
        // Kept in plain form because authorize sends it to PCRF for a BRAS logon.
        user.setOriginalPassword(password);

        // The registration is completed in finally, so it is closed even when the expiry,
        // deactivation or station checks throw.
        try {
            authenticate(user, nasMac);
        } finally {
            registrar.onCompleteRegistration(clientMac);
        }

        // Only access-point routers register the MAC and notify SATS here.
        if(router == Router.ACCESS_POINT) {
            macStorage.registerMac(user);
            sendUserToSATS(user, nasMac);
        }
        return user;
    }

    /**
     * A missing account becomes an incorrect-login error, so callers get either a user or an
     * exception.
     */
    public MercuryUser retrieveUser(String login, String domain) throws CyberixException {
        MercuryUser mercuryUser = mercuryService.retrieveUser(login, domain);
        if (mercuryUser == null) {
            String message = String.format("Authorization error: '%s[%s]'", login, domain);
            logger.info(message);
            throw new LocalizedException(message, "auth.commander.incorrect.login");
        }
        return mercuryUser;
    }

    /**
     * The tariff is looked up by its code, and one that is neither a BRAS nor a hotspot tariff is
     * cleared again. With a null or empty code the tariff item is not touched. The same user is
     * returned so calls can be chained.
     */
    public HotspotUser setUserTariff(HotspotUser user) {
        MercuryUser userItem = user.getUserItem();
        String tariffCode = userItem.getTariffCode();
        if (tariffCode != null && !tariffCode.isEmpty()) {
            user.setTariffItem(tariffCacheProxy.getTariff(tariffCode));

            if (!user.hasBrasTariff() && !user.hasHotspotTariff()) {
                user.setTariffItem(null);
            }
        }
        return user;
    }

    /**
     * After the usual lookup, password and shared checks, the account is edited with the router
     * session attributes. A new HotspotUser is then built from the edited record, and it replaces
     * the entry that authenticate just cached. No registration is consulted and SATS is not
     * notified.
     */
    @Override
    public HotspotUser authenticatePms(@NotNull String login, @NotNull String password, @NotNull HotspotKey key, @NotNull Router router, @Nullable String nasMac, List<MercuryAttribute> routerSessionAttributes) throws CyberixException {
        String domain = key.getSsid().getDomain();
        MercuryUser mercuryUser = retrieveUser(login, domain);
        HotspotUser user = setUserTariff(new HotspotUser(key, mercuryUser));

        checkPassword(user.getPasswordAttribute(), password);
        user.setOriginalPassword(password);
        authenticate(user, nasMac);

        mercuryUser = mercuryService.editUser(mercuryUser.getUserName(), domain, routerSessionAttributes);
        user = setUserTariff(new HotspotUser(key, mercuryUser));
        // The rebuilt user object is new, so the plain password has to be set on it again for a
        // later BRAS logon.
        user.setOriginalPassword(password);
        updateAuthenticatedUser(user);

        if(router == Router.ACCESS_POINT) {
            macStorage.registerMac(user);
        }

        return user;
    }

    /**
     * The user comes from MacStorage, so there is no password check. Only the expiry, deactivation
     * and station checks in authenticate(user, nasMac) run.
     */
    @Override
    public HotspotUser authenticateMac(HttpServletRequest request, @Nonnull HotspotKey key, @Nullable String nasMac) throws CyberixException {
        HotspotUser user = macStorage.getUserByMac(request, key);

        if (user == null) {
            throw new MessageException("Failed to find account for key: ", key);
        } else {
            String category = user.getCategory();
            // Accounts in the BRAS and BRAS-voucher categories are refused on this path.
            if ("bras".equals(category) || "voucher_bras".equals(category)) {
                throw new MessageException("Can't authenticate BRAS user/voucher by MAC: " + user.getMacAddress());
            }

            authenticate(user, nasMac);
        }

        return user;
    }

    @Override
    public void forgetMac(@NotNull HotspotKey key) {
        // Don't call macStorage#removeMac()
        authCache.invalidate(key);
    }

    @Override
    public void stubMac(@Nonnull HotspotKey key) {
        // The key stays present in the cache, but getAuthenticatedUser returns null for it.
        authCache.put(key, HotspotUser.STUB);
    }

    @Override
    public HotspotUser getAuthenticatedUser(@NotNull HotspotKey key) {
        // Compared by identity with STUB, so both a cache miss and a stubbed key return null.
        HotspotUser cachedUser = authCache.getIfPresent(key);
        if (cachedUser != HotspotUser.STUB) {
            return cachedUser;
        } else {
            return null;
        }
    }

    @Override
    public void updateAuthenticatedUser(@NotNull HotspotUser user) {
        // Overwrites whatever entry the key had, including a stub.
        authCache.put(user.getHotspotKey(), user);
    }

    /**
     * Example: "Simultaneous-Use < 3" lowers the limit to 2, so with 2 live sessions the check 2
     * <= 2 throws. With "<=" 3 it throws once there are 3 live sessions. A non-numeric value
     * parses to -1 and skips the check.
     */
    @Override
    public void checkSimultaneousUse(@NotNull HotspotUser user) throws SessionLimitExceedException {
        MercuryAttribute simultaneousAttr = user.getHierarchyCheckAttr("Simultaneous-Use");
        if(simultaneousAttr != null && NUMERIC_OPS.contains(simultaneousAttr.getOper())) {
            int value = NumberUtils.toInt(simultaneousAttr.getValue(), -1);
            if(value > -1) {
                if(simultaneousAttr.getOper().equals("<")) {
                    value -= 1;
                }

                try {
                    Objects.requireNonNull(user.getName(), "Username can't be null for simultaneous use check");
                    // The live session count comes from PCRF for the user name and SSID domain.
                    int real = pcrfService.getSessionStat(user.getName(), user.getSsidDomain());
                    if(value <= real) {
                        String message = String.format("Simultaneous use number '%d', but real number is '%d' (op = '%s', attr = '%s')", value, real, simultaneousAttr.getOper(), simultaneousAttr.getName());
                        logger.info(message);
                        throw new SessionLimitExceedException(message);
                    }
                } catch (CyberixException ex) {
                    logger.error("Failed to count simultaneous connections", ex);
                }
            }
        }
    }

    /**
     * Builds the attributes sent to an access point. It starts from copies of the user's reply
     * attributes, the Simultaneous-Use limit and the tariff's Cyberix-State-* attributes. It then
     * finds the highest scenario and the user's state, drops the states already passed, and
     * rebuilds the permitted-IP lists for the remaining states.
     */
    private List<MercuryAttribute> getAPReplyParams(HotspotUser user) throws LocalizedException {
        List<MercuryAttribute> attributes = new ArrayList<>();
        // The attributes are copied into a new list, so the removals below change only this list
        // and not the user's record.
        if(user.getUserItem() != null && user.getUserItem().getReplyAttrs() != null) {
            attributes.addAll(user.getUserItem().getReplyAttrs());
        }

        MercuryAttribute simultaneousAttr = user.getHierarchyCheckAttr("Simultaneous-Use");
        if(simultaneousAttr != null) {
            // The same "<" adjustment as checkSimultaneousUse, with no operator whitelist. "< 5"
            // is sent as 4, and the attribute is added with a null operator.
            int value = NumberUtils.toInt(simultaneousAttr.getValue(), -1);
            if(value > -1) {
                if(simultaneousAttr.getOper().equals("<")) {
                    value -= 1;
                }
                attributes.add(new MercuryAttribute("Simultaneous-Use", null, String.valueOf(value)));
            }
        }
        //If user is linked with tariff
        if(user.getTariffItem() != null && user.getTariffItem().getPortalAttrs() != null) {
            // Merge tariff state attributes into the user's reply attributes
            user.getTariffItem().getPortalAttrs().stream().filter(parameter -> parameter.getName().startsWith("Cyberix-State-")).forEach(attributes::add);
        }
        // Find the last scenario and user state, collect and remove permitted IP attributes
        int lastScenarioIdx = -1;
        int userScenarioIdx = -1;
        Map<Integer, Set<String>> ipLists = new HashMap<>();
        for(Iterator<MercuryAttribute> iterator = attributes.iterator(); iterator.hasNext();) {
            MercuryAttribute attribute = iterator.next();
            // Tracks the highest N among the Cyberix-State-On-N names. On-1 through On-4 give
            // lastScenarioIdx 4.
            if(STATE_ON_PATTERN.matcher(attribute.getName()).matches()) {
                Matcher matcher = INDEX_PATTERN.matcher(attribute.getName());
                int state = -1;
                if(matcher.find()) {
                    try {
                        state = Integer.parseInt(matcher.group());
                    } catch (Exception ex) {
                        logger.warn("In attribute '%s' incorrect name", attribute.getName());
                    }
                }
                if(state > lastScenarioIdx) {
                    lastScenarioIdx = state;
                }
            } else if(attribute.getName().equals("Cyberix-User-State")) {
                try {
                    userScenarioIdx = Integer.parseInt(attribute.getValue());
                    // State 0 denies access. The LocalizedException is not a
                    // NumberFormatException, so it leaves the method.
                    if (userScenarioIdx == 0) {
                        logger.info("%s '%d'", attribute.getName(), userScenarioIdx);
                        throw new LocalizedException("Current state is 0", "auth.commander.account.access.denied");
                    }
                } catch (NumberFormatException ex) {
                    logger.warn("In attribute '%s' incorrect name", attribute.getName());
                }
            } else if (PERMITTED_IP_PATTERN.matcher(attribute.getName()).matches()) {
                Matcher matcher = INDEX_PATTERN.matcher(attribute.getName());
                // The name has two numbers, as in "Cyberix-State-Permitted-Ip3-2". The second find()
                // takes the second one, the scenario, so this IP goes into the set for scenario 2.
                // The first number only keeps the attribute names distinct.
                if(matcher.find() && matcher.find()) {
                    try {
                        int scenario = Integer.parseInt(matcher.group());
                        Set<String> ips = ipLists.computeIfAbsent(scenario, k -> new TreeSet<>());
                        ips.add(attribute.getValue());
                    } catch (Exception ex) {
                        logger.warn("In attribute '%s' incorrect name", attribute.getName());
                    }
                }
                iterator.remove();
            }
        }
        // A reply with no Cyberix-State-On-N attribute is rejected as a broken tariff.
        if(lastScenarioIdx < 0) {
            logger.info("No scenario attributes in tariff");
            throw new LocalizedException("No scenario attr", "auth.commander.tariff.parameters.error");
        }
        // With no Cyberix-User-State the user starts at state 1. The state begin date is stamped
        // now, in epoch seconds.
        if(userScenarioIdx < 0) {
            userScenarioIdx = 1;
            attributes.add(new MercuryAttribute("Cyberix-User-State", "=", String.valueOf(userScenarioIdx)));
            attributes.add(new MercuryAttribute("Cyberix-State-Begin-Date", "=", String.valueOf(System.currentTimeMillis() / 1000)));
        }
        // This is the number of states from the user's current one to the last one. For example,
        // Cyberix-State-On-1 to -4 with user state 2 gives 4 - 2 + 1 = 3.
        int stateCount = lastScenarioIdx - userScenarioIdx + 1;
        attributes.add(new MercuryAttribute("State-Count", "=", String.valueOf(stateCount)));
        // Cyberix-State-* attributes of states before the user's current one are dropped. Names
        // without a digit, such as Cyberix-State-Begin-Date, parse to -1 and are kept. The merged IP
        // lists are added after this loop, so this filter never touches them.
        if(userScenarioIdx > 1) {
            for(Iterator<MercuryAttribute> iterator = attributes.iterator(); iterator.hasNext(); ) {
                String paramName = iterator.next().getName();
                if(paramName.startsWith("Cyberix-State-")) {
                    Matcher matcher = INDEX_PATTERN.matcher(paramName);
                    int state = -1;
                    if(matcher.find()) {
                        try {
                            state = Integer.parseInt(matcher.group());
                        } catch (Exception ex) {
                            logger.warn("In attribute '%s' incorrect name", paramName);
                        }
                    }
                    // Example with user state 3: Cyberix-State-On-1 and On-2 are removed and On-3
                    // is kept.
                    if(state > 0 && state < userScenarioIdx) {
                        iterator.remove();
                    }
                }
            }
        }
        for(Map.Entry<Integer, Set<String>> entry: ipLists.entrySet()) {
            Integer scenarioId = entry.getKey();
            if(scenarioId < userScenarioIdx) {
                continue;
            }
            String ipList = StringUtils.join(entry.getValue(), ',');
            String permittedIpHeader = "Cyberix-State-Permitted-Ip-List-" + scenarioId;
            String permittedIpHashHeader = "Cyberix-State-Permitted-Ip-List-Hash-" + scenarioId;
            attributes.add(new MercuryAttribute(permittedIpHeader, "=", ipList));
            attributes.add(new MercuryAttribute(permittedIpHashHeader, "=", DigestUtils.md5Hex(ipList)));
        }
        attributes.sort(COMPARATOR);
        return attributes;
    }

    /**
     * Runs only when the SATS module is enabled, the user's portal exists and that portal enables
     * the SATS auth method. Any exception from SATS is logged and not rethrown, so the caller's
     * authentication result stands.
     */
    public void sendUserToSATS(HotspotUser user, String nasMac) {
        PropertyGroup satsGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.SATS, null);
        boolean satsEnabled = propertiesDao.getSingleValueOrDefault(satsGroup, SatsProperties.ENABLED);

        if(satsEnabled) {
            Portal portal = portalsDao.findByName(user.getPortalName());
            if(portal == null) {
                return;
            }
            PropertyGroup configGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());
            boolean satsEnabledPortal = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.AUTH_METHOD_SATS);
            if(!satsEnabledPortal) {
                return;
            }

            // A non-numeric verification way parses to 0 through NumberUtils.toInt.
            VerificationWay verificationWay = VerificationWay.getByValue(NumberUtils.toInt(user.getVerificationWay()));
            if(verificationWay == VerificationWay.FAN_ID || verificationWay == VerificationWay.DEMO) {
                logger.debug("Not sending the user MAC to SATS because their verification way is %s", verificationWay.name());
                return;
            }
            try {
                SatsUser satsUser = satsAuthenticator.getUserByMac(user.getHotspotKey(), nasMac);
                // Only a SATS user already known for this MAC and still without access is
                // authenticated. A null lookup sends nothing.
                if(satsUser != null && !satsUser.getAccess()) {
                    SatsCode satsCode = SatsCode.fromVerificationWay(verificationWay);
                    satsAuthenticator.authenticate(user.getHotspotKey(), nasMac, satsCode, user.getName(), null, user.getPhone(), user.getHumanName());
                }
            } catch (Exception e) {
                logger.error("Unable to contact SATS: %s", e);
            }
        }
    }

    /**
     * "=~" and "!~" compile the attribute value as a case-insensitive regex that must match the
     * whole input. "==" and "!=" compare exactly and are case-sensitive. Comparing the result with
     * the positive operator flips it for the negated one. Any other operator passes.
     */
    private static boolean checkStringAttribute(MercuryAttribute attr, @NotNull String inputValue) {
        String oper = attr.getOper();
        String value = attr.getValue();
        switch (oper) {
        case "=~":
        case "!~":
            Pattern pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
            boolean matches = pattern.matcher(inputValue).matches();
            return matches == oper.equals("=~");
        case "==":
        case "!=":
            return inputValue.equals(value) == oper.equals("==");
        default:
            String name = attr.getName();
            logger.warn("Unknown operator %s in attr %s", oper, name);
            return true;
        }
    }

    /**
     * The hash scheme is chosen by the password attribute's name. The typed password is hashed
     * with it and compared with the stored value. Encoding or algorithm errors become a
     * CyberixException, so they stay apart from the wrong-password error.
     */
    private void checkPassword(MercuryAttribute userPasswordAttribute, @NotNull String authPassword) throws CyberixException {
        PasswordType passwordType = PasswordType.byAttributeName(userPasswordAttribute.getName());

        try {
            if (!StringUtils.equals(passwordType.getHashPassword(authPassword), userPasswordAttribute.getValue())) {
                throw new LocalizedException("Incorrect password", "auth.commander.incorrect.login.password");
            }
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            throw new CyberixException("Error while check user's password", e);
        }
    }

    /**
     * Checks run in order: expiry, deactivation, temporary deactivation, AP station, then client
     * MAC. Only when all of them pass is the user cached and the attempt record cleared.
     */
    void authenticate(@NotNull HotspotUser user, @Nullable String nasMac) throws CyberixException {
        final Instant expires = user.getExpires();
        if (expires != null && Instant.now().isAfter(expires)) {
            final String converted = DATE_TIME_FORMATTER.format(ZonedDateTime.ofInstant(expires, ZoneId.systemDefault()));
            final String message = String.format("User session expired. Cyberix-User-Expires: %s", converted);
            final HotspotKey hotspotKey = user.getHotspotKey();
            // An expired user's MAC is removed at PCRF for the SSID domain before the expiry error
            // is thrown.
            pcrfService.removeUserMac(hotspotKey.getMac(), hotspotKey.getSsid().getDomain());
            logger.info(message);
            throw new LocalizedException(message, "auth.commander.account.expired", converted);
        }

        user.checkDeactivated();
        user.checkTemporaryDeactivated();

        MercuryAttribute calledStationAttr = user.getHierarchyCheckAttr("Called-Station-Id");
        if (calledStationAttr != null && nasMac != null) {
            // Example: nasMac "AA:BB:CC:DD:EE:FF" on SSID "Guest" gives "AA-BB-CC-DD-EE-FF:Guest".
            // Without a nasMac this check is skipped.
            String calledStation = nasMac.replace(":", "-") + ":" + user.getSsidName();
            if(!checkStringAttribute(calledStationAttr, calledStation)) {
                String message = String.format("User failed AP check (%s %s %s)", calledStation, calledStationAttr.getOper(),
                        calledStationAttr.getValue());
                throw new LocalizedException(message, "auth.commander.user.connect.ap.forbidden");
            }
        }

        MercuryAttribute callingStationAttr = user.getHierarchyCheckAttr("Calling-Station-Id");
        if (callingStationAttr != null) {
            // Colons become dashes to match the stored Calling-Station-Id form. This check does
            // not need nasMac.
            String clientMac = user.getMacAddress().replace(":", "-");

            if(!checkStringAttribute(callingStationAttr, clientMac)) {
                String message = String.format("User failed MAC check (%s %s %s)", clientMac, callingStationAttr.getOper(),
                        callingStationAttr.getValue());
                throw new LocalizedException(message, "auth.commander.user.connect.ap.forbidden");
            }
        }

        // This overwrites any stub left by stubMac for the key.
        authCache.put(user.getHotspotKey(), user);

        attemptsCache.invalidate(user.getMacAddress());
    }
}
