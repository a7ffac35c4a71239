/*
 * Stores hotspot users by device MAC and looks them up again. registerMac records a MAC against an
 * account in the PCRF service, with an expiry taken from portal or TED settings, and removeMac
 * deletes it. getUserByMac checks the shared auth cache first, then resolves the MAC through PCRF
 * to a Mercury account. For access-point sessions only, it falls back to SATS: a matching SATS
 * user is registered as a new account and its MAC is stored, so later lookups can find it through
 * PCRF. Most service errors are logged and become no result instead of propagating.
 */
package org.cyberix.portal.auth;

import com.github.benmanes.caffeine.cache.Cache;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.auth.sats.SatsAuthenticator;
import org.cyberix.portal.auth.sats.SatsUser;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.TedProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.exception.EncodedException;
import org.cyberix.portal.exception.ErrorCode;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.object.VerificationWay;
import org.cyberix.portal.service.MercuryService;
import org.cyberix.portal.service.PcrfService;
import org.cyberix.portal.storage.TariffCacheProxy;
import org.cyberix.portal.tools.Utils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MacStorageImpl implements MacStorage {

    /**
     * Messages are logged under the MacStorage interface's name, using printf-style %s
     * placeholders.
     */
    private static final Logger logger = LogManager.getFormatterLogger(MacStorage.class);

    private final TariffCacheProxy tariffCacheProxy;
    private final SatsAuthenticator satsAuthenticator;
    private final MercuryService mercuryService;
    private final PcrfService pcrfService;
    private final UserRegistrar userRegistrar;
    private final PortalsDao portalsDao;
    private final PropertiesDao propertiesDao;
    /**
     * Shared cache named authCache, obtained from CacheManager. This class only reads it and
     * treats the HotspotUser.STUB entry as a cached negative answer.
     */
    private final Cache<HotspotKey, HotspotUser> authCache;

    @Autowired
    public MacStorageImpl(UserRegistrar userRegistrar,
                          PortalDatabase database,
                          TariffCacheProxy tariffCacheProxy,
                          CacheManager cacheManager,
                          SatsAuthenticator satsAuthenticator,
                          MercuryService mercuryService,
                          PcrfService pcrfService) {
        this.tariffCacheProxy = tariffCacheProxy;
        this.userRegistrar = userRegistrar;
        this.portalsDao = database.getPortals();
        this.propertiesDao = database.getProperties();
        this.authCache = cacheManager.getCache("authCache");
        this.satsAuthenticator = satsAuthenticator;
        this.mercuryService = mercuryService;
        this.pcrfService = pcrfService;
    }

    /**
     * Throws EncodedException when the user's portal name is unknown. Any failure from PCRF itself
     * is logged and swallowed, so callers can't tell whether the MAC was stored.
     */
    @Override
    public void registerMac(@NotNull HotspotUser user) {
        String userName = user.getName();
        String userDomain = user.getSsidDomain();
        String userMac = user.getMacAddress();
        Portal portal = portalsDao.findByName(user.getPortalName());
        if (portal == null) {
            throw new EncodedException(ErrorCode.PORTAL_NOT_FOUND);
        }
        final PropertyGroup configGroup =
                propertiesDao.getGroup(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());
        final Values tedProperties = propertiesDao.getProperties(org.cyberix.portal.core.property.Module.TED);
        final Duration expiresPeriod;
        // different period for PMS users
        if ("pms".equals(user.getCategory())) {
            // PMS users get the TED storage time read as days, so 30 gives an expiry of now plus
            // 30 days. All other users get the portal's MAC_PERIOD as a Duration.
            expiresPeriod = Duration.ofDays(tedProperties.get(TedProperties.USER_MAC_STORAGE_TIME,
                    TedProperties.USER_MAC_STORAGE_TIME.getDefaultValue()));
        } else {
            expiresPeriod =
                    propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.MAC_PERIOD);
        }
        final Duration openSessionTimeout = propertiesDao.getSingleValueOrDefault(configGroup,
                ConfigProperties.OPEN_TIMEOUT);
        // The expiry is absolute; it is computed once here and passed to PCRF together with the
        // open-session timeout.
        Instant expires = Instant.now().plus(expiresPeriod);
        try {
            pcrfService.registerUserMac(userMac, userName, userDomain, expires, openSessionTimeout);
            logger.debug("user mac registered in the storage: %s", user.getHotspotKey());
        } catch (CyberixException | RuntimeException e) {
            String format = "Failed to add mac '%s' to account '%s[%s]'";
            logger.error(
                    String.format(format, userMac, userName, userDomain),
                    e);
        }
    }

    @Override
    public void removeMac(@NotNull HotspotKey hotspotKey) {
        // Only CyberixException is caught here; runtime exceptions reach the caller, unlike in
        // registerMac.
        try {
            pcrfService.removeUserMac(hotspotKey.getMac(), hotspotKey.getSsid().getDomain());
        } catch (CyberixException e) {
            logger.error("Error during radius user MAC removal", e);
        }
    }

    @Override
    @Nullable
    public HotspotUser getUserByMac(HttpServletRequest request, @NotNull HotspotKey hotspotKey) {
        final RouterSession routerSession = RouterSession.forHttpSession(request.getSession());
        // A cache hit skips all remote lookups. STUB is compared by identity and means the MAC is
        // known to have no user.
        final HotspotUser cachedUser = authCache.getIfPresent(hotspotKey);
        if (cachedUser != null) {
            if (cachedUser == HotspotUser.STUB) {
                return null;
            }
            return cachedUser;
        }
        // Users found through Mercury are returned without being put into the cache here.
        MercuryUser mercuryUser = getUserFromMercury(hotspotKey);
        if (mercuryUser != null) {
            HotspotUser user = new HotspotUser(hotspotKey, mercuryUser);
            // A tariff is attached only when Mercury returned a non-blank tariff code.
            if (StringUtils.isNotBlank(mercuryUser.getTariffCode())) {
                user.setTariffItem(tariffCacheProxy.getTariff(mercuryUser.getTariffCode()));
            }
            return user;
        }
        // The SATS fallback applies only to access-point sessions; other routers get null.
        if (routerSession.getRouter() == Router.ACCESS_POINT) {
            return getUserFromSats(request, routerSession, hotspotKey);
        }
        return null;
    }

    /**
     * Two-step lookup: PCRF maps the MAC and SSID domain to an account name and domain, then
     * Mercury loads that account. A missing PCRF entry, or a CyberixException from either call,
     * yields null.
     */
    private MercuryUser getUserFromMercury(@NotNull HotspotKey hotspotKey) {
        try {
            NameDomain pcrfUser =
                    pcrfService.getUserByMac(hotspotKey.getMac(), hotspotKey.getSsid().getDomain());
            if (pcrfUser == null) {
                return null;
            }
            return mercuryService.retrieveUser(pcrfUser.getName(), pcrfUser.getDomain());
        } catch (CyberixException e) {
            logger.error("Error while retrieving radius user by mac", e);
            return null;
        }
    }

    /**
     * Requires both the global SATS switch (the group with no portal id) and the portal's SATS
     * auth method. A switch that is off, a SATS user that is absent or lacks access, or a
     * CyberixException each give null, while an unknown portal name throws EncodedException.
     */
    private HotspotUser getUserFromSats(HttpServletRequest request, RouterSession routerSession,
                                        HotspotKey hotspotKey) {
        final PropertyGroup satsGroup = propertiesDao.getGroup(org.cyberix.portal.core.property.Module.SATS, null);
        final boolean satsEnabled =
                propertiesDao.getSingleValueOrDefault(satsGroup, SatsProperties.ENABLED);
        if (satsEnabled) {
            final Portal portal = portalsDao.findByName(routerSession.getPortalName());
            if (portal == null) {
                throw new EncodedException(ErrorCode.PORTAL_NOT_FOUND);
            }
            final Values values =
                    propertiesDao.getProperties(org.cyberix.portal.core.property.Module.VP_CONFIG, portal.getId());
            final boolean satsAuthEnabled =
                    values.getOrDefault(ConfigProperties.AUTH_METHOD_SATS);
            if (satsAuthEnabled) {
                try {
                    final SatsUser satsUser = satsAuthenticator.getUserByMac(hotspotKey,
                            routerSession.getRouterMac());
                    if (satsUser == null || !satsUser.getAccess()) {
                        return null;
                    }
                    final HotspotUser user = createFakeRadiusUser(request, hotspotKey, satsUser);
                    // Storing the MAC in PCRF lets the next getUserByMac find this user through
                    // the Mercury path instead of asking SATS again.
                    registerMac(user);
                    return user;
                } catch (CyberixException e) {
                    logger.error("Unable to retrieve user user MAC from  SATS %s", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Registers a new account under the SATS login with a freshly generated password, then builds
     * the Mercury user from the registration. The registration's attributes become both the check
     * and the common attributes, and the verification way is the SATS index as a string.
     * Registration errors propagate as CyberixException to getUserFromSats.
     */
    @NotNull
    private HotspotUser createFakeRadiusUser(HttpServletRequest request, HotspotKey key,
                                             SatsUser satsUser) throws CyberixException {
        logger.debug("Creating fake user for SATS: %s / %s", key, satsUser);
        MercuryUser user = new MercuryUser();
        final String password = Utils.generatePassword(32);
        Registration registration = userRegistrar.registerUser(satsUser.extractLogin(), password,
                Collections.emptyList(), VerificationWay.SATS, request);
        user.setUserName(satsUser.extractLogin());
        user.setCheckAttrs(registration.getAttributes());
        user.setCommonAttrs(registration.getAttributes());
        user.setVerificationWay(String.valueOf(VerificationWay.SATS.getIndex()));
        return new HotspotUser(key, user);
    }
}
