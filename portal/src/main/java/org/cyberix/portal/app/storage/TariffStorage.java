/*
 * Builds the RADIUS tariffs offered on a portal for a router session. getTariffs wraps each
 * candidate in a TariffBundle: either the single advertising tariff configured for BRAS routers,
 * or every tariff linked to the portal in link order. filterTariffsOnEnabledConditions then fills
 * each tariff from the tariff cache, keeps the type matching the router and applies the portal's
 * enabled tariff conditions. An empty result is logged as an auth failure and reported through the
 * SNMP and message alert services.
 */
package org.cyberix.portal.app.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.cyberix.mercury.enums.TariffType;
import org.cyberix.portal.app.Router;
import org.cyberix.portal.app.alert.AlertMessageService;
import org.cyberix.portal.app.alert.AlertSnmpService;
import org.cyberix.portal.app.condition.TariffCondition;
import org.cyberix.portal.app.condition.TariffConditionFilterService;
import org.cyberix.portal.app.condition.TariffConditionResult;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.exception.ConfigurationException;
import org.cyberix.portal.log.AuthLogger;
import org.cyberix.portal.object.HotspotUser;
import org.cyberix.portal.object.MercuryTariff;
import org.cyberix.portal.object.RadiusTariff;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.storage.TariffCacheProxy;
import org.cyberix.portal.tools.TariffTools;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TariffStorage {

    private final TariffCacheProxy tariffCacheProxy;
    private final TariffLinksDao tariffLinksDao;
    private final PropertiesDao propertiesDao;
    private final AlertSnmpService snmpService;
    private final AlertMessageService messageService;
    private final AuthLogger authLogger;
    private final TariffConditionFilterService tariffConditionFilterService;

    @Autowired
    public TariffStorage(TariffCacheProxy tariffCacheProxy,
                         PortalDatabase database,
                         AlertSnmpService snmpService,
                         AlertMessageService messageService,
                         AuthLogger authLogger,
                         TariffConditionFilterService tariffConditionFilterService) {
        this.tariffCacheProxy = tariffCacheProxy;
        this.tariffLinksDao = database.getTariffLinks();
        this.propertiesDao = database.getProperties();
        this.snmpService = snmpService;
        this.messageService = messageService;
        this.authLogger = authLogger;
        this.tariffConditionFilterService = tariffConditionFilterService;
    }

  /**
   * The link only decides whether the result is empty. The tariff data itself comes from the
   * cached Mercury tariff looked up by code.
   */
  public Optional<RadiusTariff> getTariffByCodeAndPortal(Portal portal, String tariffCode) {
      return Optional.ofNullable(tariffLinksDao.getTariffLink(portal.getId(), tariffCode))
              .map(tariffLink -> {
                  MercuryTariff mercuryTariff = tariffCacheProxy.getTariff(tariffCode);
                  return RadiusTariff.fromMercuryTariff(mercuryTariff);
              });
    }

    /**
     * Counts raw links, ignoring tariff type and conditions, so it can exceed the size of the list
     * getTariffs returns.
     */
    public Integer getAvailableTariffsCount(Portal portal) {
        return tariffLinksDao.getLinks(portal.getId()).size();
    }

    public List<RadiusTariff> getTariffs(Portal portal, RouterSession routerSession, HotspotUser user) {
        Router router = routerSession.getRouter();
        int portalId = portal.getId();
        Values advertProps = propertiesDao.getProperties(Module.ADVERT, portalId);
        boolean advertEnabled = advertProps.get(AdvertProperties.ENABLED, false);
        List<TariffBundle> linkedTariffs;
        // Advertising mode applies only to BRAS routers. For any other router the ADVERT settings
        // are ignored and the portal's links are used.
        if (router == Router.BRAS && advertEnabled) {
            String advTariff = advertProps.get(AdvertProperties.BRAS_TARIFF);
            if (advTariff == null || advTariff.isEmpty()) {
                throw new ConfigurationException("BRAS advertising tariff is not specified");
            }
            // No link record exists for the advertising tariff, so its code serves as both code
            // and display name.
            TariffLink link = new TariffLink(advTariff, advTariff);
            RadiusTariff tariff = new RadiusTariff(advTariff, advTariff);
            TariffBundle tariffBundle = new TariffBundle(link, tariff, portal, routerSession, user);
            linkedTariffs = Collections.singletonList(tariffBundle);
        } else {
            // Bundles are sorted by TariffLink order. That order is the order of the returned
            // list, and it decides which tariff wins when several get a SELECT result.
            linkedTariffs = tariffLinksDao.getLinks(portalId).stream()
                    .map(l -> {
                        RadiusTariff tariff = new RadiusTariff(l.getCode(), l.getDisplayName());
                        return new TariffBundle(l, tariff, portal, routerSession, user);
                    })
                    .sorted()
                    .collect(Collectors.toList());
        }

        // BRAS sessions accept only PCRF tariffs, and all other routers accept only HOTSPOT
        // tariffs. Linked tariffs of the other type are dropped in the filter.
        String tariffType = router == Router.BRAS ? TariffType.PCRF.getDbType() : TariffType.HOTSPOT.getDbType();
        List<RadiusTariff> routerTariffs = filterTariffsOnEnabledConditions(linkedTariffs, tariffType, portalId);
        // An empty list is still returned to the caller after logging and alerting; no exception
        // is thrown here.
        if (routerTariffs.isEmpty()) {
            authLogger.logFail(AuthLogger.Step.TARIFFS, routerSession, AuthLogger.Reason.TARIFF_NOT_SELECTED);
            TariffTools.notifyOnEmptyTariffs(portal.getName(), snmpService, messageService);
        }
        return routerTariffs;
    }

    /**
     * Mutates the given tariff in place with data from the cached Mercury tariff that has the same
     * code.
     */
    private void fillTariffParams(RadiusTariff tariff) {
        TariffTools.fillTariffWithParams(tariff, tariffCacheProxy.getTariff(tariff.getCode()));
    }

    /**
     * Per bundle, any EXCLUDE result drops the tariff. Otherwise any SELECT returns that tariff
     * alone at once, discarding tariffs already added. Otherwise any ADD keeps it, and with none
     * of these the tariff is dropped. For example, bundles A with [ADD] and B with [ADD, SELECT]
     * yield only B. Without enabled conditions, every tariff of the right type is kept.
     */
    private List<RadiusTariff> filterTariffsOnEnabledConditions(List<TariffBundle> linkedTariffs, String tariffType, Integer portalId) {
        List<RadiusTariff> routerTariffs = new ArrayList<>(linkedTariffs.size());
        List<TariffCondition> enabledTariffConditions = tariffConditionFilterService.getEnabledTariffConditions(portalId);

        for (TariffBundle bundle : linkedTariffs) {
            RadiusTariff tariff = bundle.getTariff();
            // The bundle field is nullable, so bundles without a tariff are skipped.
            if (tariff == null) {
                continue;
            }

            // Filled before the type comparison, so the comparison sees the cached tariff's data
            // rather than only the code and name given at construction.
            fillTariffParams(tariff);
            if (!tariffType.equals(tariff.getType())) {
                continue;
            }
            if (enabledTariffConditions.size() == 0) {
                routerTariffs.add(tariff);
                continue;
            }

            // Every enabled condition is evaluated for the bundle, with no short-circuit on the
            // first decisive result.
            List<TariffConditionResult> tariffConditionResults = enabledTariffConditions.stream().map(c -> c.check(bundle)).collect(Collectors.toList());
            // EXCLUDE is checked first, so it overrides a SELECT from another condition.
            if (tariffConditionResults.contains(TariffConditionResult.EXCLUDE)) {
                continue;
            }
            if (tariffConditionResults.contains(TariffConditionResult.SELECT)) {
                return Collections.singletonList(tariff);
            }
            if (tariffConditionResults.contains(TariffConditionResult.ADD)) {
                routerTariffs.add(tariff);
            }
        }
        return routerTariffs;
    }
}
