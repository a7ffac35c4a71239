/*
 * Links tariffs to portals and reads those links back, using the portal database for storage and
 * the NBI client as the source of the full tariff list. Linking builds TariffLink entries in one
 * of two ways: from NBI tariffs the user may see, or straight from the caller's code-to-title map.
 * It then stores them, writes an audit entry and clears caches. The lookups read links by portal,
 * or portal names by tariff code, through the two DAOs taken from the database in the constructor.
 */
package org.cyberix.portal.admin.elvis.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.components.NbiClient;
import org.cyberix.portal.admin.log.PortalAction;
import org.cyberix.portal.admin.log.UserActionsLogger;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.commons.rpc.PortalCache;
import org.cyberix.portal.core.AccessScope;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.object.RadiusTariff;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TariffsService {

    private static final Logger log = LoggerFactory.getLogger(TariffsService.class);

    private final TariffLinksDao tariffLinksDao;

    private final PortalsDao portalsDao;

    private final PortalService portalService;

    private final NbiClient nbiClient;

    private final UserActionsLogger userActionsLogger;

    public TariffsService(final PortalDatabase database, final PortalService portalService, final NbiClient nbiClient, final UserActionsLogger userActionsLogger) {
        this.portalService = portalService;
        this.nbiClient = nbiClient;
        tariffLinksDao = database.getTariffLinks();
        portalsDao = database.getPortals();
        this.userActionsLogger = userActionsLogger;
    }

    /**
     * Получить все тарифы из НЕМЫ
     *
     * @param portal Портал
     * @param user   Юзербин
     * @return Лист тарифов
     */
    public @NotNull List<RadiusTariff> getAll(final @NotNull Portal portal, final @NotNull UserBean user) {
        // Any failure from the NBI client, checked or not, is rethrown unchecked so callers need
        // no throws clause.
        try {
            return nbiClient.getFullTariffList(portal, user);
        } catch (Exception e) {
            throw new RuntimeException("Failed to retrieve all tariffs", e);
        }
    }

    /**
     * Привязка тарифов к порталу
     *
     * @param tariffs        Коды и имена тарифов
     * @param portal         Портал
     * @param user           Юзер
     * @param nbiInteraction {@code true}, если тарифы получены из НЕМЫ
     */
    public void linkTariffsToPortal(
            final @NotNull Map<@NotNull String, @Nullable String> tariffs,
            final @NotNull Portal portal,
            final @NotNull UserBean user,
            final boolean nbiInteraction
    ) {
        List<TariffLink> selectedTariffs;

        if (nbiInteraction) {
            List<RadiusTariff> allTariffs = getAll(portal, user);
            // Keeps only tariffs whose domain maps to an access scope the current user holds.
            List<RadiusTariff> availableTariffs = allTariffs.stream()
                    .filter(t -> user.hasAccess(AccessScope.fromDomainString(t.getDomain())))
                    .collect(Collectors.toList());

            // Codes in the request map that NBI does not return, or that the user may not see, are
            // dropped without error. The result follows NBI's list order, not the map's.
            selectedTariffs = availableTariffs.stream()
                    .filter(t -> tariffs.containsKey(t.getCode()))
                    .map(t -> {
                        // The first non-empty candidate wins. For example, a map value of null, a
                        // description of "" and a name of "Basic" gives the title "Basic".
                        String title = StringUtils.firstNonEmpty(tariffs.get(t.getCode()), t.getDescr(), t.getName());
                        return new TariffLink(t.getCode(), title);
                    })
                    .collect(Collectors.toList());
        } else {
            // Without NBI, every key is accepted as given and the list follows the map's key
            // iteration order.
            selectedTariffs = new ArrayList<>();
            for (String code : tariffs.keySet()) {
                // An empty or null title falls back to the code itself, so "T1" -> null becomes a
                // link titled "T1".
                String title = StringUtils.firstNonEmpty(tariffs.get(code), code);
                selectedTariffs.add(new TariffLink(code, title));
            }
        }

        // Stored even when the selection is empty.
        tariffLinksDao.setLinks(portal.getId(), selectedTariffs);

        // Example: codes A and B give "selected-tariffs:A,B", and an empty selection gives
        // "selected-tariffs:".
        String message = "selected-tariffs:" + selectedTariffs.stream().map(TariffLink::getCode).collect(Collectors.joining(","));
        userActionsLogger.log(PortalAction.TARIFFS_EDIT, portal, message);

        // Runs after the links are stored and logged, so the exception leaves the new links in the
        // database.
        if (!invalidateCaches(nbiInteraction)) {
            throw new RuntimeException("Failed to invalidate caches");
        }
    }

    /**
     * Получение имен привязанных к тарифу порталов
     *
     * @param tariffCode Код тарифа
     * @return Лист имен порталов
     */
    public List<String> getPortalNames(final @NotNull String tariffCode) {
        // Two steps: portal ids linked to the tariff, then the names for those ids.
        List<Integer> portalIds = tariffLinksDao.getPortalIds(tariffCode);

        return portalsDao.getNames(portalIds);
    }

    /**
     * Получить привязанные к порталу тарифы
     *
     * @param portal Портал
     * @return Лист тарифов
     */
    public List<TariffLink> getTariffLinks(final @NotNull Portal portal) {
        return tariffLinksDao.getLinks(portal.getId());
    }

    /**
     * Инвалидация кэша
     *
     * @param invalidateNbiCache {@code true}, если нужно также инвалидировать кэш НЕМЫ
     * @return {@code true}, если отработал без ошибок
     */
    private boolean invalidateCaches(boolean invalidateNbiCache) {
        // Each invalidation is tried on its own, so a failure in the first does not skip the
        // second. Any failure clears the flag.
        boolean success = true;

        try {
            portalService.invalidateCache(PortalCache.TARIFF_LINKS);
        } catch (Exception e) {
            log.error("Failed to invalidate portal database cache", e);
            success = false;
        }

        // The NBI cache is cleared only when the tariffs were fetched from NBI.
        if (invalidateNbiCache) {
            try {
                nbiClient.invalidateCache();
            } catch (Exception e) {
                log.error("Failed to invalidate NBI database cache", e);
                success = false;
            }
        }
        return success;
    }
}
