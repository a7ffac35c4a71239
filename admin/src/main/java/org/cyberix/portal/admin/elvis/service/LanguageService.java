/*
 * Reads and writes a portal's language settings: the enabled language set, the default language,
 * per-language messages and per-language redirect URLs. The enabled set lives in the LANGUAGES
 * module while the default language lives in VP_CONFIG, so both are read and written separately.
 * Redirects are portal resources keyed by portal, link name and language; the schedule redirects
 * may hold several entries, the banner links one each. The redirect setter checks every URL before
 * writing anything. Both it and the common-settings setter clear the portal cache afterwards,
 * while the message setter does not.
 */
package org.cyberix.portal.admin.elvis.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.admin.service.PortalService;
import org.cyberix.portal.admin.tools.PortalTools;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.PropertyGroup;
import org.cyberix.portal.core.Schedule;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.core.resource.MimeTypes;
import org.cyberix.portal.core.resource.TextContent;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.database.dao.SchedulesDao;
import org.cyberix.portal.tools.UrlUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/** Сервис для работы с языками */
@Service
public class LanguageService {

    private final PortalTools portalTools;
    private final PropertiesDao propertiesDao;
    private final MessagesDao messagesDao;
    private final SchedulesDao schedulesDao;
    private final PortalResourcesDao portalResourcesDao;
    /**
     * Used only to clear the portal cache after settings are written.
     */
    private final PortalService portalService;


    public LanguageService(PortalDatabase database, PortalService portalService, PortalTools portalTools) {
        this.propertiesDao = database.getProperties();
        this.messagesDao = database.getMessages();
        this.schedulesDao = database.getSchedules();
        this.portalResourcesDao = database.getPortalResources();
        this.portalService = portalService;
        this.portalTools = portalTools;
    }

    /** Метод для получения доступных языков */
    public LanguageSet getLanguageSet(@NotNull Portal portal) {
        Values properties = propertiesDao.getProperties(Module.LANGUAGES, portal.getId());
        // Falls back to the property's default when the portal has no stored set.
        return properties.getOrDefault(LangProperties.ENABLED_SET);
    }


    /** Метод для получения языка портала по умолчанию */
    public String getDefaultLanguage(@NotNull Portal portal) {
        PropertyGroup configGroup = propertiesDao.getGroup(Module.VP_CONFIG, portal.getId());
        // The group lookup plus getSingleValueOrDefault yields the configured default language, or
        // the property default when none is stored.
        PortalLanguage defaultLang = propertiesDao.getSingleValueOrDefault(configGroup, ConfigProperties.DEFAULT_LANGUAGE);
        return defaultLang.getTag();
    }


    /** Метод для получения языковых настроек */
    public JSONObject getSpecificLanguageProperties(Portal portal, PortalLanguage language) {
        int portalId = portal.getId();
        JSONObject propertyLanguage = new JSONObject();
        Map<String, String> messages =  portalTools.getMessages(portal, language);
        propertyLanguage.put("messages", messages);
        // Each resource with a schedule id goes under by_schedule, keyed by the id as text; one
        // without an id becomes "default". For example, (null, "a") and (3, "b") give
        // {"default":"a","by_schedule":{"3":"b"}}. If several have no id, the last one wins. If
        // none lacks an id, "default" is absent.
        List<PortalResource> redirectUrlList = portalResourcesDao.get(new LinkKey(portalId, LinkName.REDIRECT_URL, language));
        JSONObject paramRedirectJson = new JSONObject();
        JSONObject redirectBySchedule = new JSONObject();
        for (PortalResource portalResource : redirectUrlList) {
            Integer id = portalResource.getScheduleId();
            String redirectUrl = portalResource.getContent().getText();
            if (id != null) {
                redirectBySchedule.put(id.toString(), redirectUrl);
            } else {
                paramRedirectJson.put("default", redirectUrl);
            }
        }
        paramRedirectJson.put("by_schedule", redirectBySchedule);
        propertyLanguage.put("redirect_url_list", paramRedirectJson);

        // Обработка редиректов на банеры
        Map<LinkName, String> links = new HashMap<>();
        links.put(LinkName.REDIRECT_URL_BANNER_BOTTOM, "bottom_banner_url");
        links.put(LinkName.REDIRECT_URL_BANNER_PROMO, "promo_banner_url");
        for (LinkName link : links.keySet()) {
            LinkKey key = new LinkKey(portalId, link, language);
            List<PortalResource> resources = portalResourcesDao.get(key);
            String propertyName = links.get(link);
            // Only the first resource is used, and a missing one gives "" so both banner keys are
            // always present.
            if (resources.size() > 0) {
                PortalResource resource = resources.get(0);
                String content = resource.getContent().getText();
                propertyLanguage.put(propertyName, content);
            } else {
                propertyLanguage.put(propertyName, "");
            }
        }

        return propertyLanguage;
    }


    /** Метод для добавления общих настроек языков */
    public void setLanguageCommonProperties(@NotNull Portal portal, List<String> languageSet, String defaultLang) {
        Values.Mutable languageValues = propertiesDao.getProperties(Module.LANGUAGES, portal.getId()).toMutable();
        // The enabled set is replaced wholesale by the given tags, not merged with the stored set.
        languageValues.set(LangProperties.ENABLED_SET, LanguageSet.ofTags(languageSet));
        propertiesDao.setProperties(languageValues, portal.getId());

        Values.Mutable properties = propertiesDao.getProperties(Module.VP_CONFIG, portal.getId()).toMutable();
        // Written after the language set has already been saved, as a separate read-modify-write
        // on VP_CONFIG.
        properties.set(ConfigProperties.DEFAULT_LANGUAGE, PortalLanguage.byTag(defaultLang));
        propertiesDao.setProperties(properties, portal.getId());

        portalService.invalidateCache();
    }


    /** Метод для добавления настроек сообщений */
    public void setMessageLanguageProperties(@NotNull Portal portal, @NotNull PortalLanguage lang, @NotNull Map<String, Object> messages) {
        for (String name : messages.keySet()) {
            MessageName messageName = MessageName.byValue(name);
            // Names that do not match any MessageName are skipped without error.
            if (messageName != null) {
                String getMessage = messages.get(name).toString();
                String message;
                if (messageName == MessageName.SMS_TEMPLATE)
                    message = getMessage.trim().replaceAll(" +", " ");
                else
                    message = getMessage;
                messagesDao.setMessage(portal.getId(), lang, messageName, message);
            }
        }
    }


    /** Метод для добавления URL пересенаправления */
    public void setRedirectLanguageProperties(@NotNull Portal portal, @NotNull PortalLanguage lang, String defaultRedirectUrl,
                                              JSONObject redirectBySchedule, @Nullable String bannerRedirect, @Nullable String promoRedirect) throws ElvisException {
        int portalId = portal.getId();

        // Holds pairs of schedule id and URL content, with null as the id of the default redirect;
        // the list is written in one call further down.
        List<Pair<@Nullable Integer, TextContent>> contentBySchedule = new ArrayList<>();
        // A null or empty default URL adds no default entry.
        if (defaultRedirectUrl != null && !defaultRedirectUrl.isEmpty()) {
            if (!UrlUtils.isValidUrlFormat(defaultRedirectUrl)) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("portal.config.redirection_url.invalid"));
            }
            contentBySchedule.add(Pair.of(null, new TextContent(MimeTypes.PLAINTEXT, defaultRedirectUrl)));
        }
        if (redirectBySchedule != null) {
            // Ids of the portal's own schedules; keys in the request must be among them.
            List<Integer> schedulesId = schedulesDao.getAll(portalId).stream()
                    .map(Schedule::getId)
                    .collect(Collectors.toList());
            for (Object key : redirectBySchedule.keySet()) {
                // toInt returns 0 for a non-numeric key, so such a key is checked as schedule 0
                // and is rejected unless a schedule has that id.
                int id = NumberUtils.toInt((String)key);
                if (!schedulesId.contains(id)) {
                    throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("elvis.lang.schedule.redirect"));
                }
                String redirectUrl = redirectBySchedule.getString(key.toString());
                if (!UrlUtils.isValidUrlFormat(redirectUrl)) {
                    throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("portal.config.redirection_url.invalid"));
                }
                contentBySchedule.add(Pair.of(id, new TextContent(MimeTypes.PLAINTEXT, redirectUrl)));
            }
        }

        // Checks the banner URLs before any write, so a bad banner URL fails the call with nothing
        // saved.
        for (String banner : new String[] {bannerRedirect, promoRedirect}) {
            if (banner != null && !banner.isEmpty() && !UrlUtils.isValidUrlFormat(banner)) {
                throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("portal.config.redirection_url.invalid"));
            }
        }

        LinkKey linkKeyBySchedule = new LinkKey(portalId, LinkName.REDIRECT_URL, lang);
        // With no default and no scheduled URLs the stored redirect list is not touched.
        if (!contentBySchedule.isEmpty()) {
            portalResourcesDao.set(linkKeyBySchedule, contentBySchedule);
        }

        // Установка редиректов на нижний баннер
        LinkKey bannerLinkKey = new LinkKey(portalId, LinkName.REDIRECT_URL_BANNER_BOTTOM, lang);
        // Banner URLs were already validated above, before the redirect list was saved.
        setBannerRedirect(bannerLinkKey, bannerRedirect);

        // Установка редиректов на промо-баннер
        LinkKey promoLinkKey = new LinkKey(portalId, LinkName.REDIRECT_URL_BANNER_PROMO, lang);
        setBannerRedirect(promoLinkKey, promoRedirect);

        // Runs only if every write above succeeded.
        portalService.invalidateCache();
    }

    /**
     * A null redirect leaves the stored banner link as it is, an empty one removes it, and any
     * other value is checked and stored as the link's single content.
     */
    private void setBannerRedirect(LinkKey linkKey, String redirect) throws ElvisException {
        if (redirect != null) {
            if (redirect.isEmpty()) {
                portalResourcesDao.remove(linkKey);
            } else {
                if (!UrlUtils.isValidUrlFormat(redirect)) {
                    throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("portal.config.redirection_url.invalid"));
                }
                portalResourcesDao.set(linkKey, new TextContent(MimeTypes.PLAINTEXT, redirect));
            }
        }
    }

}
