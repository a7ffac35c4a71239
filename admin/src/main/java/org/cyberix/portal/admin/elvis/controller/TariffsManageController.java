/*
 * Manages the links between a portal and RADIUS tariffs and exposes the portal's tariff-related
 * settings. Listing and linking take the current user from UserBeanSecurityContext and pass it,
 * with the portal, to TariffsService. The properties endpoint reads from PropertiesDao, which is
 * obtained from PortalDatabase at construction. Private helpers flatten tariffs and tariff links
 * into JSON arrays with fixed keys. The portal-names and predicates endpoints check only the read
 * authority and take no portal.
 */
package org.cyberix.portal.admin.elvis.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.elvis.service.TariffsService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.TariffConditions;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.util.JsonUtils;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.object.RadiusTariff;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контроллер управления связями с тарифами
 *
 */
@RestController
@RequestMapping(path = "/api/tariffs", produces = "application/json;charset=UTF-8")
public class TariffsManageController {
    private final TariffsService tariffsService;
    private final PropertiesDao propertiesDao;

    public TariffsManageController(TariffsService tariffsService, PortalDatabase database) {
        this.tariffsService = tariffsService;
        // The DAO is fetched once here and reused by getProperties for both the ADVERT and the
        // VP_CONFIG lookups.
        this.propertiesDao = database.getProperties();
    }

    @GetMapping
    @PreAuthorize("hasAuthority('portal.tariffs.read') && checkAccessScope(#portal)")
    public JSONObject getTariffs(Portal portal) {
        UserBean user = UserBeanSecurityContext.getCurrentUser();
        List<RadiusTariff> tariffs = tariffsService.getAll(portal, user);
        JSONArray tariffsJson = tariffListToJsonArray(tariffs);

        return new JSONObject().put("tariffs", tariffsJson);
    }

    /**
     * Связывает тарифы и портал.
     * <br><br>
     * nbi_interaction - Нужно ли взаимодействие с nbi. По умолчанию true. Пример json в body: <br>
     * {"tariffs" : [{"code" : "tariff_333", "title" : "Пакет интернет 333"}], "nbi_interaction" : false}
     */
    @PostMapping
    @PreAuthorize("hasAuthority('portal.tariffs.write') && checkAccessScope(#portal) && hasPortalEditAccess(#portal)")
    public void setTariffs(JSONObject json, Portal portal) {
        UserBean user = UserBeanSecurityContext.getCurrentUser();
        Map<String, String> tariffs = new HashMap<>();

        // getJSONArray throws when "tariffs" is missing or not an array. Entries that are not
        // objects are skipped silently. Each object needs a string code, because getString throws
        // otherwise, while title may be absent and maps to null. A repeated code keeps the title
        // of its last entry.
        JSONArray tariffsJson = json.getJSONArray("tariffs");
        for (Object tariffJson : tariffsJson) {
            if (tariffJson instanceof JSONObject tariff) {
                String code = tariff.getString("code");
                String title = tariff.optString("title", null);
                tariffs.put(code, title);
            }
        }
        // nbi_interaction defaults to true when it is absent or cannot be read as a boolean.
        boolean nbiInteraction = json.optBoolean("nbi_interaction", true);

        tariffsService.linkTariffsToPortal(tariffs, portal, user, nbiInteraction);
    }

    @GetMapping("/properties")
    @PreAuthorize("hasAuthority('portal.tariffs.read') && checkAccessScope(#portal)")
    public JSONObject getProperties(Portal portal) {
        Values advertProps = propertiesDao.getProperties(Module.ADVERT, portal.getId());
        Boolean advertEnabled = advertProps.getOrDefault(AdvertProperties.ENABLED);
        // The two tariff codes fall back to an empty string when unset. The work tariff is read
        // from the VP_CONFIG property group via getSingleValue rather than from a Values object.
        String advertBrasTariff = advertProps.get(AdvertProperties.BRAS_TARIFF, "");

        PropertyGroup configGroup = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
        String workBrasTariff = propertiesDao.getSingleValue(configGroup, ConfigProperties.BRAS_WORK_TARIFF, "");

        return new JSONObject().put("advertEnabled", advertEnabled).put("workBrasTariff", workBrasTariff)
                .put("advertBrasTariff", advertBrasTariff);
    }

    @GetMapping("/portal-names")
    @PreAuthorize("hasAuthority('portal.tariffs.read')")
    public JSONObject getPortalNames(@RequestParam("tariff_code") String tariffCode) {
        List<String> portalNames = tariffsService.getPortalNames(tariffCode);

        // org.json wraps the list as a JSON array under "portalNames".
        return new JSONObject().put("portalNames", portalNames);
    }

    @GetMapping("/links")
    @PreAuthorize("hasAuthority('portal.tariffs.read') && checkAccessScope(#portal)")
    public JSONObject getTariffLinks(Portal portal) {
        List<TariffLink> tariffLinks = tariffsService.getTariffLinks(portal);
        JSONArray linkArray = tariffLinksToJsonArray(tariffLinks);

        return new JSONObject().put("tariffLinks", linkArray);
    }

    @GetMapping("/predicates")
    @PreAuthorize("hasAuthority('portal.tariffs.read')")
    public List<String> getTariffPredicates() {
        // Unlike the other endpoints, this one returns a plain list rather than a JSONObject.
        return TariffConditions.forGui();
    }

    /**
     * Each tariff becomes an object with seven fields, including its linked and paid flags,
     * collected in list order into one array.
     */
    private JSONArray tariffListToJsonArray(List<RadiusTariff> tariffs) {
        return tariffs.stream()
                .map(tariff -> new JSONObject()
                        .put("code", tariff.getCode())
                        .put("name", tariff.getName())
                        .put("domain", tariff.getDomain())
                        .put("label", tariff.getLabel())
                        .put("type", tariff.getType())
                        .put("linked", tariff.isLinked())
                        .put("paid", tariff.isPaid()))
                .collect(JsonUtils.arrayCollector());
    }

    /**
     * Each link keeps its code, display name, priority and predicate. The order is that of the
     * list returned by the service.
     */
    private JSONArray tariffLinksToJsonArray(List<TariffLink> links) {
        return links.stream()
                .map(link -> new JSONObject()
                        .put("code", link.getCode())
                        .put("displayName", link.getDisplayName())
                        .put("priority", link.getPriority())
                        .put("predicate", link.getPredicate()))
                .collect(JsonUtils.arrayCollector());
    }
}
