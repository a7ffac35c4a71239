/*
 * Builds the advertising settings page for one virtual portal. The handler describes every
 * AdvertisingPlatform and its parameters as JSON for the client side. It then looks up the portal
 * named in the request and adds the portal's ADVERT properties, the global BRAS enabled flag and
 * the portal's BRAS work tariff. If no portal has that name, only a warning message is added. The
 * warning attribute is always present, and it is empty on success.
 */
package org.cyberix.portal.admin.controller;

import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.values.AdvertParameter;
import org.cyberix.portal.core.property.values.AdvertisingPlatform;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalsDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.object.NameDomain;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Страница настроек рекламы в виртуальных порталах
 */
@Controller
public class VpAdvertManageController {

    /**
     * These keys are attribute names that the "vpAdvertManage" view reads, so renaming one
     * requires the same change in the view.
     */
    private static final String PLATFORM_PARAMS_KEY = "platformSpecificParameters";
    private static final String PLATFORM_LIST_KEY = "platformList";
    private static final String USE_BRAS = "useBras";
    private static final String WORK_BRAS_TARIFF = "workBrasTariff";

    private final PropertiesDao propertiesDao;

    private final PortalsDao portalsDao;

    @Autowired
    public VpAdvertManageController(PortalDatabase database) {
        this.propertiesDao = database.getProperties();
        this.portalsDao = database.getPortals();
    }

    @RequestMapping(value = "/vpAdvertManage.htm", method = RequestMethod.GET)
    public ModelAndView getPage(HttpServletRequest request) {

        // The "portal" attribute is expected to be set before this handler runs and to hold a
        // NameDomain. Only its name is used here, to look up the full Portal.
        String portalName = ((NameDomain) request.getAttribute("portal")).getName();

        // The JSON has the form {platformId: [{name, displayName, type}, ...]}, with one entry for
        // each enum constant. It is built before the portal check but added to the view only when
        // the portal exists.
        JSONObject platformsJson = new JSONObject();
        for (AdvertisingPlatform platform : AdvertisingPlatform.values()) {
            JSONArray platformJson = new JSONArray();
            for (AdvertParameter parameter : platform.getParameters()) {
                JSONObject paramJson = new JSONObject();
                paramJson.put("name", parameter.getName());
                // The display name is a message key, which is resolved to localized text here.
                paramJson.put("displayName", MessageService.getMessage(parameter.getDisplayName()));
                // Locale.ROOT makes the lowercasing independent of the server's default locale.
                // For example, a type constant named TEXT always becomes "text".
                paramJson.put("type", parameter.getType().name().toLowerCase(Locale.ROOT));

                platformJson.put(paramJson);
            }
            platformsJson.put(platform.getId(), platformJson);
        }

        Portal portal = portalsDao.findByName(portalName);

        ModelAndView view = new ModelAndView("vpAdvertManage");
        String errorMessage = null;

        // With an unknown portal name, the model has no properties, JSON or BRAS data, only the
        // warning message.
        if (portal == null) {
            errorMessage = MessageService.getMessage("portal.edit.no_such_name");
        } else {
            Values adProperties = propertiesDao.getProperties(Module.ADVERT, portal.getId());
            PropertyGroup configGroup = propertiesDao.getGroup(Module.BRAS, null);
            // The value is unboxed to a primitive boolean, so a null value would throw
            // NullPointerException.
            boolean useBras = propertiesDao.getSingleValueOrDefault(configGroup, BrasProperties.ENABLED);

            view.addObject("prop", adProperties.getValues());
            view.addObject(PLATFORM_PARAMS_KEY, platformsJson);
            view.addObject(PLATFORM_LIST_KEY, Arrays.asList(AdvertisingPlatform.values()));
            view.addObject(USE_BRAS, useBras);

            PropertyGroup confGroup = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
            // The empty-string default keeps the attribute non-null when the portal has no work
            // tariff configured.
            String workBrasTariff = propertiesDao.
                getSingleValue(confGroup, ConfigProperties.BRAS_WORK_TARIFF, "");
            view.addObject(WORK_BRAS_TARIFF, workBrasTariff);
        }

        // defaultString turns a null message into "", so the view always receives a string.
        view.addObject("warningMsg", StringUtils.defaultString(errorMessage));

        return view;

    }

}
