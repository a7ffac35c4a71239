/*
 * Wraps a pooled Mercury gRPC client with a local cache of user records keyed by user name and
 * domain. Each remote method borrows a client from MercuryPool, makes one call, and returns the
 * client in a finally block. Reads check the cache first. After a successful edit, attribute
 * removal, tariff change or state update, the cached user is replaced or patched in place, so
 * later reads match Mercury without another call. Creating users, tariff lookups and activity
 * updates leave the cache alone.
 */
package org.cyberix.portal.service;

import com.github.benmanes.caffeine.cache.Cache;

import grpc.Attribute;
import grpc.DataTariffResponse;
import grpc.DataUserResponse;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.mercury.MercuryClient;
import org.cyberix.portal.cache.CacheManager;
import org.cyberix.portal.exception.CyberixException;
import org.cyberix.portal.object.HotspotKey;
import org.cyberix.portal.object.MercuryAttribute;
import org.cyberix.portal.object.MercuryTariff;
import org.cyberix.portal.object.MercuryUser;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.objectpool.mercury.MercuryPool;
import org.cyberix.portal.tools.MercuryTools;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("default")
public class MercuryService {
    private static final Logger logger = LogManager.getFormatterLogger(MercuryService.class);

    private final MercuryPool mercuryPool;
    /**
     * Shared by every method here. removeAttributes, setTariff and updateTariffScenarioIndex
     * change the cached MercuryUser objects in place instead of replacing them, so a user already
     * returned by retrieveUser sees those changes.
     */
    private final Cache<NameDomain, MercuryUser> userCache;

    public MercuryService(MercuryPool mercuryPool,
                          CacheManager cacheManager) {
        this.mercuryPool = mercuryPool;
        this.userCache = cacheManager.getCache("mercuryUserCache");
    }

    /**
     * Returns the cached user when present without touching the pool. On a miss it asks Mercury
     * and caches and returns any user found. A missing user yields null and is not cached, so the
     * next call asks Mercury again.
     */
    @Nullable
    public MercuryUser retrieveUser(String username, String domain) throws CyberixException {
        final NameDomain userKey = new NameDomain(username, domain);

        final MercuryUser cachedUser = userCache.getIfPresent(userKey);
        if (cachedUser != null) {
            logger.debug(() -> "Retrieving cached user " + formatUser(userKey));
            return cachedUser;
        } else {
            // The client is borrowed before the try, so the finally block returns only a client
            // that was actually obtained. A borrow failure surfaces as CyberixException from
            // borrowMercuryClient.
            final MercuryClient client = borrowMercuryClient();
            try {
                final DataUserResponse response = client.retrieveUser(username, domain);
                if (!response.hasUser()) {
                    // Если записи пользователя нету в мercury'е.
                    // То возвращаем null.

                    return null;
                } else {
                    logger.debug(() -> "Retrieving user from Mercury " + formatUser(userKey));
                    MercuryUser mercuryUser = new MercuryUser(response.getUser());
                    userCache.put(userKey, mercuryUser);
                    return mercuryUser;
                }
            } catch (Exception e) {
                throw new CyberixException("Error retrieving user from Mercury service", e);
            } finally {
                mercuryPool.returnObject(client);
            }
        }
    }

    /**
     * Creates the user remotely but leaves the cache alone, so the record is first cached by a
     * later retrieveUser or editUser.
     */
    public void createUser(String username, String domain, String tariffCode, List<MercuryAttribute> attributes) throws CyberixException {
        final MercuryClient client = borrowMercuryClient();
        try {
            List<Attribute> protoAttrs = MercuryTools.toProtoList(attributes);
            client.createUser(username, domain, tariffCode, protoAttrs);
        } catch (Exception e) {
            throw new CyberixException("Error creating user in Mercury service", e);
        } finally {
            mercuryPool.returnObject(client);
        }
    }

    /**
     * Caches the user record Mercury returns and overwrites any cached entry, so the cache holds
     * the server's result rather than a locally merged copy.
     */
    public MercuryUser editUser(@NotNull String username,
                                @NotNull String domain,
                                @NotNull List<MercuryAttribute> attributes
    ) throws CyberixException {
        final NameDomain userKey = new NameDomain(username, domain);

        final MercuryClient client = borrowMercuryClient();
        try {
            final List<Attribute> protoAttrs = MercuryTools.toProtoList(attributes);
            final DataUserResponse response = client.editUserReturningResult(username, domain, protoAttrs);
            MercuryUser user = new MercuryUser(response.getUser());
            userCache.put(userKey, user);
            return user;
        } catch (Exception e) {
            throw new CyberixException("Error editing user in Mercury service", e);
        } finally {
            mercuryPool.returnObject(client);
        }
    }

    public void removeAttributes(@NotNull String username, @NotNull String domain, @NotNull List<String> attrList) throws CyberixException {
        final MercuryClient client = borrowMercuryClient();
        try {
            client.removeAttributes(username, domain, attrList);
            // The cache is patched only after the remote removal returns. If that call throws, the
            // cached user keeps its attributes, and a user not in the cache stays out of it.
            final NameDomain userKey = new NameDomain(username, domain);
            final MercuryUser cachedUser = userCache.getIfPresent(userKey);
            if (cachedUser != null) {
                // Attributes are matched by name in all three lists. With attrList ["X"], every
                // attribute named X is dropped from the check, reply and common attributes alike.
                cachedUser.getCheckAttrs().removeIf(attr -> attrList.contains(attr.getName()));
                cachedUser.getReplyAttrs().removeIf(attr -> attrList.contains(attr.getName()));
                cachedUser.getCommonAttrs().removeIf(attr -> attrList.contains(attr.getName()));
            }
        } catch (Exception e) {
            throw new CyberixException("Error removing user attributes in Mercury service", e);
        } finally {
            mercuryPool.returnObject(client);
        }
    }

    /**
     * Not cached: every call borrows a client and fetches the tariff from Mercury.
     */
    @Nullable
    public MercuryTariff retrieveTariff(@NotNull String tariffCode) throws CyberixException {
        final MercuryClient client = borrowMercuryClient();
        try {
            final DataTariffResponse response = client.retrieveTariff(tariffCode);
            return new MercuryTariff(response.getTariff());
        } catch (Exception e) {
            throw new CyberixException("Error retrieving tariff in Mercury service", e);
        } finally {
            mercuryPool.returnObject(client);
        }
    }

    public void setTariff(@NotNull String username, @NotNull String domain, @NotNull String tariffCode) throws CyberixException {
        final MercuryClient client = borrowMercuryClient();
        try {
            client.setTariff(username, domain, tariffCode);
            // Patched only after the remote call succeeds. A user not in the cache stays out of
            // it.
            MercuryUser cachedUser = userCache.getIfPresent(new NameDomain(username, domain));
            if (cachedUser != null) {
                cachedUser.setTariffCode(tariffCode);
            }
        } catch (Exception e) {
            throw new CyberixException("Error setting tariff to user in Mercury service", e);
        } finally {
            mercuryPool.returnObject(client);
        }
    }

    public void updateTariffScenarioIndex(@NotNull String username, @NotNull HotspotKey hotspotKey, int state) throws CyberixException {
        // The domain comes from the hotspot's SSID, so the remote call and the cache key both use
        // it.
        final String domain = hotspotKey.getSsid().getDomain();
        final MercuryClient client = borrowMercuryClient();
        try {
            client.updateTariffScenarioIndex(username, domain, state);
            MercuryUser cachedUser = userCache.getIfPresent(new NameDomain(username, domain));
            if (cachedUser != null) {
                // Only the first Cyberix-User-State reply attribute is updated. If the cached user
                // has none, the cache keeps no state value.
                cachedUser.getReplyAttrs().stream()
                        .filter(attr -> attr.getName().equals("Cyberix-User-State"))
                        .findFirst()
                        .ifPresent(stateAttr -> stateAttr.setValue(String.valueOf(state)));
            }
        } catch (Exception e) {
            throw new CyberixException("Error updating tariff scenario index in Mercury service", e);
        } finally {
            mercuryPool.returnObject(client);
        }
    }

    /**
     * Unlike the other remote methods, this one does not wrap failures of the call. They propagate
     * as thrown, and the cache is not touched.
     */
    public void updateUserActivity(@NotNull String username, @NotNull String domain) throws CyberixException {
        final MercuryClient client = borrowMercuryClient();
        try {
            client.updateUserActivity(username, domain);
        } finally {
            mercuryPool.returnObject(client);
        }
    }

    /**
     * Only drops the local entry without contacting Mercury, so the next retrieveUser for this
     * name and domain fetches from Mercury.
     */
    public void invalidateUser(@NotNull String username, @NotNull String domain) {
        userCache.invalidate(new NameDomain(username, domain));
    }

    //<editor-fold desc="private">
    @NotNull
    private MercuryClient borrowMercuryClient() throws CyberixException {
        // Any exception from the pool is rethrown as CyberixException.
        try {
            return mercuryPool.borrowObject();
        } catch (Exception e) {
            throw new CyberixException("Failed to borrow Mercury client", e);
        }
    }

    @NotNull
    private static String formatUser(@NotNull NameDomain user) {
        // Used only inside lazily built debug messages. Name "u1" and domain "d" give "{name: u1;
        // domain: d}".
        return String.format("{name: %s; domain: %s}", user.getName(), user.getDomain());
    }
    //</editor-fold>
}
