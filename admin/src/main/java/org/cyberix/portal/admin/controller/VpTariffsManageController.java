/*
 * Builds the "vpTariffsManage" view for the portal found by the name in the request's "portal"
 * attribute. It loads the portal's linked tariffs from the NBI client and reads the advert and
 * per-portal config values. If the global BRAS switch is on, it also loads the BRAS-type tariffs.
 * NBI failures are logged and replaced by empty lists plus a warning message, so the page still
 * renders.
 */
package org.cyberix.portal.admin.controller;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.admin.bean.UserBean;
import org.cyberix.portal.admin.bean.UserBeanSecurityContext;
import org.cyberix.portal.admin.components.NbiClient;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.TariffConditions;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.AdvertProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.object.NameDomain;
import org.cyberix.portal.object.RadiusTariff;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class VpTariffsManageController {
    /**
     * These constants are the model attribute names that the view reads.
     */
    private static final String USE_BRAS = "useBras";
    private static final String TARIFFS = "tariffs";
    private static final String CONTAINS_BRAS_TARIFF = "containsBrasTariff";
    private static final String ADV_BRAS_TARIFF = "advBrasTariff";
    private static final String ADVERT_ENABLED = "advertEnabled";
    private static final String WORK_BRAS_TARIFF = "workBrasTariff";
    private static final String TARIFFS_BRAS = "tariffsBras";
    private static final String PREDICATES = "predicates";
    private static final Logger logger = LogManager.getFormatterLogger(VpTariffsManageController.class);
    private final PortalsDao portalsDao;
    private final PropertiesDao propertiesDao;
    private final NbiClient nbiClient;

    public VpTariffsManageController(PortalDatabase database, NbiClient nbiClient) {
        portalsDao = database.getPortals();
        propertiesDao = database.getProperties();
        this.nbiClient = nbiClient;
    }

    @RequestMapping(value = "/vpTariffsManage.htm", method = RequestMethod.GET)
    public ModelAndView getPage(HttpServletRequest request)  {
        NameDomain nameDomain = (NameDomain) request.getAttribute("portal");
        Portal portal = portalsDao.findByName(nameDomain.getName());
        // If no portal has that name, this throws a NullPointerException and the page is not
        // built.
        Objects.requireNonNull(portal);

        UserBean userBean = UserBeanSecurityContext.getCurrentUser();
        String error = null;
        List<RadiusTariff> tariffs;
        try {
            // Any exception from the NBI call is caught, so the page renders with no tariffs and a
            // warning instead of failing.
            tariffs = nbiClient.getLinkedTariffList(portal, userBean);
        } catch (Exception e) {
            logger.error("Unable to load tariff list from NBI", e);
            tariffs = Collections.emptyList();
            error = MessageService.getMessage("vp.tariffs.nbi_error");
        }

        ModelAndView mav = new ModelAndView("vpTariffsManage");

        mav.addObject(TARIFFS, tariffs);
        // This is true if any linked tariff's type equals the BRAS literal; an empty list gives
        // false. Each tariff's getType() must be non-null.
        mav.addObject(CONTAINS_BRAS_TARIFF, tariffs.stream()
                .anyMatch(t -> t.getType().equals("Cyberix-Tariff-Bras")));

        PropertyGroup advGroup = propertiesDao.getGroup(Module.ADVERT, portal.getId());
        // An empty string is passed as the fallback, so the view gets a string even when no BRAS
        // tariff is set for adverts.
        String advBrasTariff = propertiesDao.getSingleValue(
                advGroup, AdvertProperties.BRAS_TARIFF, "");
        Boolean advertEnabled = propertiesDao.getSingleValueOrDefault(
                advGroup, AdvertProperties.ENABLED);

        mav.addObject(ADV_BRAS_TARIFF, advBrasTariff);
        mav.addObject(ADVERT_ENABLED, advertEnabled);

        PropertyGroup confGroup = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
        String workBrasTariff = propertiesDao.getSingleValue(
                confGroup, ConfigProperties.BRAS_WORK_TARIFF, "");

        mav.addObject(WORK_BRAS_TARIFF, workBrasTariff);

        // The BRAS switch is read from the global group (null portal id), unlike the advert and
        // config groups above.
        PropertyGroup configGroup = propertiesDao.getGroup(Module.BRAS, null);
        boolean useBras = propertiesDao.getSingleValueOrDefault(configGroup, BrasProperties.ENABLED);

        mav.addObject(USE_BRAS, useBras);

        // The list stays null when BRAS is off or the NBI call fails; the model step below turns
        // null into an empty list.
        List<RadiusTariff> tariffList = null;
        if (useBras) {
            try {
                tariffList = nbiClient.getTariffListByType("Cyberix-Tariff-Bras", portal, userBean);
            } catch (Exception ex) {
                logger.error("Unable to get tariff list from NBI", ex);
                // This overwrites any earlier error, so when both NBI calls fail only the advert
                // message is shown.
                error = MessageService.getMessage("vp.advert.nbi_error");
            }
        }

        mav.addObject(TARIFFS_BRAS, tariffList == null ? Collections.emptyList() : tariffList);
        // defaultString turns a null error into an empty string, so the view always gets a string.
        mav.addObject("warningMsg", StringUtils.defaultString(error));
        mav.addObject(PREDICATES, TariffConditions.forGui());

        return mav;
    }
}
