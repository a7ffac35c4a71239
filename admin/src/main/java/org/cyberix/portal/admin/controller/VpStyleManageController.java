/*
 * Builds the model for the "vpStyleManage" admin view from stored settings and portal content. It
 * reads global module switches, the portal's payment gateway, the portal's config, its tariff
 * links and its schedules. Resource links and portal resources are grouped by link name into JSON,
 * and it loads the common style JSON and checks whether custom CSS and JS have any non-blank text.
 * The request must already carry a "portalObject" Portal and a "demoLanguage" tag. The constructor
 * takes each DAO from the PortalDatabase once, and every later read goes through those fields.
 */
package org.cyberix.portal.admin.controller;

import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.cyberix.portal.admin.bean.EpcSession;
import org.cyberix.portal.admin.tools.PortalTools;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.Resource;
import org.cyberix.portal.core.ResourceLink;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.TariffLink;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.AlfaIdProperties;
import org.cyberix.portal.core.property.modules.BrasProperties;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.EpcProperties;
import org.cyberix.portal.core.property.modules.EsiaProperties;
import org.cyberix.portal.core.property.modules.MobileIDProperties;
import org.cyberix.portal.core.property.modules.PaymentGatewayProperties;
import org.cyberix.portal.core.property.modules.SatsProperties;
import org.cyberix.portal.core.property.modules.SberIdProperties;
import org.cyberix.portal.core.property.values.PaymentGateway;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.PortalKey;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.ResourceLinksDao;
import org.cyberix.portal.database.dao.ResourcesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.database.dao.TariffLinksDao;
import org.cyberix.portal.object.RadiusTariff;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class VpStyleManageController {
    private final PortalTools portalTools;
    private final PropertiesDao propertiesDao;
    private final TariffLinksDao tariffLinksDao;
    private final ResourceLinksDao resourceLinksDao;
    private final ResourcesDao resourcesDao;
    private final PortalResourcesDao portalResourcesDao;
    private final SchedulesDao schedulesDao;

    /**
     * Takes each DAO from the database once, so every request reuses the same DAO instances.
     */
    public VpStyleManageController(PortalDatabase database, PortalTools portalTools) {
        this.portalTools = portalTools;
        propertiesDao = database.getProperties();
        tariffLinksDao = database.getTariffLinks();
        resourceLinksDao = database.getResourceLinks();
        resourcesDao = database.getResources();
        portalResourcesDao = database.getPortalResources();
        schedulesDao = database.getSchedules();
    }

    @RequestMapping(value = "/vpStyleManage.htm", method = RequestMethod.GET)
    public ModelAndView getPage(HttpServletRequest request)  {
        // Both attributes must be set on the request before this handler runs; without a Portal
        // the first portal.getId() call fails with a NullPointerException.
        Portal portal = (Portal) request.getAttribute("portalObject");
        String lang = (String) request.getAttribute("demoLanguage");

        // These module groups are looked up with a null portal id, so they are global, while the
        // payment gateway group is looked up per portal.
        PropertyGroup brasGroup = propertiesDao.getGroup(Module.BRAS, null);
        PropertyGroup esiaGroup = propertiesDao.getGroup(Module.ESIA, null);
        PropertyGroup alfaIdGroup = propertiesDao.getGroup(Module.ALFA_ID, null);
        PropertyGroup sberIdGroup = propertiesDao.getGroup(Module.SBER_ID, null);
        PropertyGroup satsGroup = propertiesDao.getGroup(Module.SATS, null);
        PropertyGroup mobileIDGroup = propertiesDao.getGroup(Module.MOBILE_ID, null);
        PropertyGroup paymentGroup = propertiesDao.getGroup(Module.PAYMENT_GATEWAY, portal.getId());

        // Each value is unboxed, so the stored or default value must be a non-null Boolean.
        boolean useBras = propertiesDao.getSingleValueOrDefault(brasGroup, BrasProperties.ENABLED);
        boolean useEsia = propertiesDao.getSingleValueOrDefault(esiaGroup, EsiaProperties.ENABLED);
        boolean useAlfa = propertiesDao.getSingleValueOrDefault(alfaIdGroup, AlfaIdProperties.ENABLED);
        boolean useSber = propertiesDao.getSingleValueOrDefault(sberIdGroup, SberIdProperties.ENABLED);
        boolean useSats = propertiesDao.getSingleValueOrDefault(satsGroup, SatsProperties.ENABLED);
        boolean useMobileID = propertiesDao.getSingleValueOrDefault(mobileIDGroup, MobileIDProperties.ENABLED);
        // The result must be non-null, because its name() is put into the model further down.
        PaymentGateway paymentGateway = propertiesDao
                .getSingleValueOrDefault(paymentGroup, PaymentGatewayProperties.GATEWAY);
        // The CONSTRUCTOR module values are read without a portal id, so the user agreement switch
        // is shared by all portals.
        Values epcProperties = propertiesDao.getProperties(Module.CONSTRUCTOR);
        boolean changeUserAgreementAllowed = epcProperties.getOrDefault(EpcProperties.CHANGE_USER_AGREEMENT_ALLOWED);
        List<TariffLink> tariffs = tariffLinksDao.getLinks(portal.getId());
        // Each tariff link becomes a RadiusTariff holding only its code and display name, in the
        // order the DAO returned them.
        List<RadiusTariff> radiusTariffs = tariffs.stream()
                .map(t -> new RadiusTariff(t.getCode(), t.getDisplayName()))
                .collect(Collectors.toList());

        ModelAndView mav = new ModelAndView("vpStyleManage");
        // The localized MEDIUM date-time pattern for the request locale is used only to detect the
        // AM/PM letter 'a'. A pattern such as "h:mm:ss a" gives useAmPm true, while "HH:mm:ss"
        // gives false.
        String dateTimeFormatPattern = DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                FormatStyle.MEDIUM, FormatStyle.MEDIUM, IsoChronology.INSTANCE, LocaleContextHolder.getLocale());
        PortalLanguage language = PortalLanguage.byTag(lang);

        // Four switches are read from this per-portal config, and the whole value map is also
        // passed to the view as "config".
        Values portalConfig = propertiesDao.getProperties(Module.VP_CONFIG, portal.getId());
        boolean regEnabled = portalConfig.getOrDefault(ConfigProperties.REG_ENABLED);
        boolean loginEnabled = portalConfig.getOrDefault(ConfigProperties.LOGIN_ENABLED);
        boolean pmsLoginEnabled = portalConfig.getOrDefault(ConfigProperties.PMS_LOGIN_ENABLED);
        boolean placeHolderEnabled = portalConfig.getOrDefault(ConfigProperties.PLACEHOLDER_PHONE_ENABLED);

        // The link name constants are passed as their string values, so the view can match them
        // against the keys built by collectResourceLinks and collectPortalResources.
        mav.addObject("regPhoneFormTitle", LinkName.PAGE_INDEX_PHONE_REG_FORM_TITLE.value());
        mav.addObject("regEmailFormTitle", LinkName.PAGE_INDEX_EMAIL_REG_FORM_TITLE.value());
        mav.addObject("authFormTitle", LinkName.PAGE_INDEX_AUTH_FORM_TITLE.value());
        mav.addObject("pmsAuthFormTitle", LinkName.PAGE_INDEX_PMS_AUTH_FORM_TITLE.value());
        mav.addObject("dataSharingDescription", LinkName.DATA_SHARING_DESCRIPTION.value());
        mav.addObject("tariffs", radiusTariffs);
        mav.addObject("regEnabled", regEnabled);
        mav.addObject("loginEnabled", loginEnabled);
        mav.addObject("pmsLoginEnabled", pmsLoginEnabled);
        mav.addObject("esiaEnabled", useEsia);
        mav.addObject("alfaIdEnabled", useAlfa);
        mav.addObject("sberIdEnabled", useSber);
        mav.addObject("brasEnabled", useBras);
        mav.addObject("satsEnabled", useSats);
        mav.addObject("mobileId", useMobileID);
        mav.addObject("paymentGatewayName", paymentGateway.name());
        // Both gateway names are passed so the view can compare them with paymentGatewayName
        // instead of hard-coding them.
        mav.addObject("sberbankGatewayName", PaymentGateway.SBERBANK.name());
        mav.addObject("rostelecomGatewayName", PaymentGateway.ROSTELECOM.name());
        mav.addObject("messages", portalTools.getMessages(portal, language));
        mav.addObject("config", portalConfig.getValues());
        mav.addObject("useAmPm", dateTimeFormatPattern.contains("a"));
        mav.addObject("resourceLinks", collectResourceLinks(portal, language));
        mav.addObject("portalResources", collectPortalResources(portal, language));
        mav.addObject("portalLocales", portalTools.getEnabledLanguagesTagMap(portal));
        mav.addObject("changeUserAgreementAllowed", changeUserAgreementAllowed);
        mav.addObject("indexPlaceholderPhoneEnable", placeHolderEnabled);

        // The schedule list is loaded first because getScheduleId checks the session's choice
        // against it.
        List<Schedule> allSchedules = schedulesDao.getAll(portal.getId());
        int scheduleId = getScheduleId(request, allSchedules);
        mav.addObject("schedules", allSchedules);
        mav.addObject("scheduleId", scheduleId);

        // The list must contain at least one resource, or get(0) throws IndexOutOfBoundsException.
        // Its text must parse as a JSON object, or JSONObject throws a JSONException.
        List<PortalResource> commonStyleList = portalResourcesDao.get(
                new LinkKey(portal.getId(), LinkName.COMMON_STYLE, language));
        JSONObject commonStyle = new JSONObject(commonStyleList.get(0).getContent().getText());
        mav.addObject("commonStyle", commonStyle);

        List<PortalResource> customCssList = portalResourcesDao
                .get(new LinkKey(portal.getId(), LinkName.CUSTOM_CSS, language));
        List<PortalResource> customJsList = portalResourcesDao
                .get(new LinkKey(portal.getId(), LinkName.CUSTOM_JS, language));

        // The result is true only when a first resource exists and its text is not blank after
        // trimming. An empty list gives false.
        boolean hasCss = customCssList.stream().findFirst()
                .map(e -> !e.getContent().getText().trim().isEmpty())
                .orElse(false);
        boolean hasJs = customJsList.stream().findFirst()
                .map(e -> !e.getContent().getText().trim().isEmpty())
                .orElse(false);

        mav.addObject("hasCustomCss", hasCss);
        mav.addObject("hasCustomJs", hasJs);
        // These fixed names are passed to the view as the default file names for the custom CSS
        // and JS.
        mav.addObject("customCssDefaultFileName", "custom-styles-default.css");
        mav.addObject("customJsDefaultFileName", "custom-script-default.js");

        return mav;
    }

    /**
     * Groups the portal's resource links for one language by link name into arrays of resource
     * descriptors, keeping the DAO's order. For example, two links named X that point to resources
     * 5 and 7 give {"X":[{"id":5,...},{"id":7,...}]}. Every link's resource id must be in the map
     * from getMapByLinks, or resource.getId() throws a NullPointerException.
     */
    private JSONObject collectResourceLinks(Portal portal, PortalLanguage language) {
        JSONObject jsonObject = new JSONObject();
        List<ResourceLink> resourceLinks = resourceLinksDao.getAll(portal.getId(), language, null);
        Map<Integer, Resource> resources = resourcesDao.getMapByLinks(resourceLinks);
        for (ResourceLink resourceLink : resourceLinks) {
            LinkName name = resourceLink.getKey().getName();
            String value = name.value();
            JSONArray resourcesJson;
            // The first link with a given name creates the array and stores it. Later links with
            // that name fetch the same array and append to it.
            if (jsonObject.has(value)) {
                resourcesJson = jsonObject.getJSONArray(value);
            } else {
                resourcesJson = new JSONArray();
                // The array is put before it is filled; the object keeps a reference to it, so
                // entries added later still appear under this key.
                jsonObject.put(value, resourcesJson);
            }
            JSONObject resourceJson = new JSONObject();
            Resource resource = resources.get(resourceLink.getResourceId());
            resourceJson.put("id", resource.getId());
            resourceJson.put("mimeType", resource.getType());
            resourceJson.put("metaData", resource.getMetaData().toJson());
            // The link's params become a nested JSON object, separate from the resource's own
            // metadata.
            resourceJson.put("params", new JSONObject(resourceLink.getParams()));
            resourcesJson.put(resourceJson);
        }
        return jsonObject;
    }

    /**
     * Uses the same grouping as collectResourceLinks, but stores only the portal resource ids. For
     * example, two resources under name Y with ids 4 and 9 give {"Y":[4,9]}.
     */
    private JSONObject collectPortalResources(Portal portal, PortalLanguage language) {
        JSONObject jsonObject = new JSONObject();
        List<PortalResource> portalResources = portalResourcesDao.getAll(
                new PortalKey(portal.getId(), language));
        for (PortalResource resource : portalResources) {
            LinkName name = resource.getKey().getName();
            String value = name.value();
            JSONArray resourceIds;
            if (jsonObject.has(value)) {
                resourceIds = jsonObject.getJSONArray(value);
            } else {
                resourceIds = new JSONArray();
                jsonObject.put(value, resourceIds);
            }
            resourceIds.put(resource.getId());
        }
        return jsonObject;
    }

    /**
     * Returns the schedule id kept in the HTTP session only if this portal has a schedule with
     * that id; otherwise it returns -1. For example, a session value of 12 gives 12 with schedules
     * [3,12] and -1 with [3,4].
     */
    private int getScheduleId(HttpServletRequest request, List<Schedule> allSchedules) {
        EpcSession session = EpcSession.forHttpSession(request.getSession());
        int scheduleId = session.getScheduleId();
        // A session value of -1 already means no schedule is selected, so the membership check is
        // skipped.
        if (scheduleId != -1) {
            List<Integer> scheduleIdList = allSchedules.stream()
                    .map(Schedule::getId)
                    .collect(Collectors.toList());
            if (!scheduleIdList.contains(scheduleId)) {
                scheduleId = -1;
            }
        }
        return scheduleId;
    }
}
