/*
 * Builds the language settings page for one virtual portal. The handler resolves the language from
 * request attributes and, when templated SMS sending is enabled, loads the SMS templates from the
 * notification gateway together with the portal's chosen template id. It collects the redirect
 * URLs for that language: one default URL, URLs tied to schedules, and three single-value banner
 * and internal links. It then adds the portal's messages, the enabled languages and the length
 * limits to the "vpLanguageSettingsManage" view. A gateway error does not stop the page from
 * rendering. It only fills the warning message and leaves the template list empty.
 */
package org.cyberix.portal.admin.controller;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.portal.admin.bean.ConstructorNotificationClient;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.tools.PortalTools;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.modules.NgwProperties;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.database.dao.SmsTemplatesDao;
import org.cyberix.portal.object.MessageTemplate;
import org.cyberix.softwlc.notification.exception.NgwException;
import org.cyberix.softwlc.notification.template.TemplateItem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Страница настроек языков в виртуальных порталах
 */
@Controller
public class VpLanguageManageController {

    private final ConstructorNotificationClient ngwClient;

    private final PortalResourcesDao portalResourcesDao;

    private final PropertiesDao propertiesDao;

    private final SchedulesDao schedulesDao;

    private final SmsTemplatesDao templatesDao;

    private final PortalTools portalTools;

    public VpLanguageManageController(
            PortalDatabase database,
            PortalTools portalTools,
            ConstructorNotificationClient notificationClient
    ) {
        this.propertiesDao = database.getProperties();
        this.schedulesDao = database.getSchedules();
        this.portalResourcesDao = database.getPortalResources();
        this.templatesDao = database.getSmsTemplate();
        this.portalTools = portalTools;
        this.ngwClient = notificationClient;
    }

    @RequestMapping(value = "/vpLanguageSettingsManage.htm", method = RequestMethod.GET)
    public ModelAndView getPage(
            HttpServletRequest request
    ) {
        // The handler expects the "portalObject" attribute to be set earlier in the request chain.
        // Without it, the later portal.getId() calls would have no object to use.
        Portal portal = (Portal) request.getAttribute("portalObject");
        String demoLang = (String) request.getAttribute("demoLanguage");

        String requestLang = (String) request.getAttribute("lang");

        // An explicit "lang" attribute wins over "demoLanguage". For example, lang "en" with
        // demoLanguage "ru" resolves the "en" tag.
        PortalLanguage language = PortalLanguage.byTag(
            requestLang == null
                ? demoLang
                : requestLang
        );

        // The value is unboxed to a primitive boolean, so the property default must not be null.
        boolean useTemplatedSms = propertiesDao
                .getProperties(Module.NGW)
                .getOrDefault(NgwProperties.TEMPLATED_SMS_SENDING);

        // The defaults apply when templated SMS is off: an empty template list and a template id
        // of -1.
        List<TemplateItem> templates = Collections.emptyList();
        int templateId = -1;
        String error = null;
        if (useTemplatedSms) {
            try {
                List<TemplateItem> templateItems = ngwClient.getTemplates();
                // Each item's text is rewritten as "tag - id - text", and the items are sorted by
                // language and then by template id. The setText call must return the item for the
                // map step to pass it on.
                templates = templateItems.stream()
                        .map(t -> t.setText(t.getLanguage().getTag() + " - " + t.getTemplateId() + " - " + t.getText()))
                        .sorted(Comparator.comparing(TemplateItem::getLanguage)
                        .thenComparing((Function<TemplateItem, Integer>) TemplateItem::getTemplateId))
                        .collect(Collectors.toList());
            } catch (NgwException e) {
                // On a gateway error the template list stays empty, but the portal's stored
                // template id is still read below.
                error = MessageService.getMessage("vplanguagesettingsmanage.ngw.template.error");
            }
            templateId = templatesDao.getTemplateIdByPortalIdAndLanguage(portal.getId(), language);
        }

        ModelAndView view = new ModelAndView("vpLanguageSettingsManage");

        // All REDIRECT_URL resources for this portal and language are returned, both with and
        // without a schedule.
        List<PortalResource> redirectUrlList = portalResourcesDao.get(
                new LinkKey(portal.getId(),
                        LinkName.REDIRECT_URL,
                        language));

        final JSONObject mainRedirect = new JSONObject();
        JSONArray redirectBySchedule = new JSONArray();
        // A resource without a schedule id becomes the "default" URL, and if several exist the
        // last one read wins. Each scheduled resource adds {name, id, url} to "by-schedule", for
        // example {"default":"u0","by-schedule":[{"name":"Night","id":3,"url":"u3"}]}.
        for (PortalResource resource : redirectUrlList) {
            Integer scheduleId = resource.getScheduleId();
            if (scheduleId == null) {
                mainRedirect.put(
                        "default",
                        resource.getContent().getText()
                );
            } else {
                // The schedule is fetched only for its name, which is shown next to the URL.
                Schedule schedule = schedulesDao.get(scheduleId.intValue());
                redirectBySchedule.put(
                        new JSONObject()
                                .put("name", schedule.getName())
                                .put("id", scheduleId)
                                .put("url", resource.getContent().getText())
                );
            }
        }
        mainRedirect.put("by-schedule", redirectBySchedule);
        view.addObject("redirectUrl", mainRedirect);

        // This map links each single-value link type to the view attribute that holds it. The
        // order in which HashMap returns the keys does not matter, because each key writes its own
        // attribute.
        Map<LinkName, String> links = new HashMap<>();

        links.put(LinkName.REDIRECT_URL_BANNER_BOTTOM, "redirectBottomBanner");
        links.put(LinkName.REDIRECT_URL_BANNER_PROMO, "redirectPromoBanner");
        links.put(LinkName.REDIRECT_URL_INTERNAL, "redirectInternalUrl");

        for (LinkName link : links.keySet()) {
            LinkKey key = new LinkKey(portal.getId(), link, language);
            List<PortalResource> resources = portalResourcesDao.get(key);

            String attributeName = links.get(link);

            // Only the first stored resource is used, and a link with no resource is sent as "",
            // so the view never sees a missing attribute.
            if (resources.size() > 0) {
                PortalResource resource = resources.get(0);
                String content = resource.getContent().getText();
                view.addObject(attributeName, content);
            } else {
                view.addObject(attributeName, "");
            }
        }

        // English messages get the SMS_LENGTH_EN limit, and every other language gets
        // SMS_LENGTH_DEFAULT.
        int messageLength = language == PortalLanguage.ENGLISH ? MessageTemplate.SMS_LENGTH_EN : MessageTemplate.SMS_LENGTH_DEFAULT;

        view.addObject("redirectUrl", mainRedirect);
        view.addObject("messages", portalTools.getMessages(portal, language));
        view.addObject("lang", language.getTag());
        view.addObject("enabledLang", portalTools.getEnabledLanguagesTagMap(portal));
        view.addObject("smsLength", messageLength);
        view.addObject("emailLength", MessageTemplate.EMAIL_LENGTH);
        view.addObject("emailThemeLength", MessageTemplate.EMAIL_THEME_LENGTH);
        view.addObject("useTemplatedSms", useTemplatedSms);
        view.addObject("templates", templates);
        // The value is -1 whenever templated SMS is disabled.
        view.addObject("portalTemplateId", templateId);

        // The warning is "" unless loading the templates failed.
        view.addObject("warningMsg", StringUtils.defaultString(error));

        return view;
    }
}
