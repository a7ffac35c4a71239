/*
 * Manages a portal's language settings: the set of enabled languages, the default language, and
 * per-language messages and redirect URLs. The GET builds one object holding the language set, the
 * default and one entry per language tag with that language's specific properties. POST /common
 * replaces the set and the default together and requires the default to be a member of the
 * submitted set. PATCH /specific updates the messages and redirects of a single language.
 */
package org.cyberix.portal.admin.elvis.controller;

import java.util.List;
import java.util.Map;

import org.cyberix.portal.admin.elvis.exception.ElvisException;
import org.cyberix.portal.admin.elvis.service.LanguageService;
import org.cyberix.portal.admin.service.MessageService;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.util.JsonUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контроллер управления настройками языков
 *
 */
@RestController
@RequestMapping(path = "/api/language", produces = "application/json;charset=UTF-8")
public class LanguageManageController {
    private static final String LANGUAGE_SET = "language_set";
    private static final String DEFAULT_LANGUAGE = "default_language";
    private static final String LANGUAGE = "language";
    /**
     * These public keys name the fields of the /specific payload; the redirect keys sit inside the
     * redirect_url_list object.
     */
    public static final String MESSAGES = "messages";
    public static final String DEFAULT_REDIRECT_URL = "default";
    public static final String REDIRECT_BY_SCHEDULE = "by_schedule";
    public static final String REDIRECT_URL_LIST = "redirect_url_list";
    public static final String BOTTOM_BANNER_URL = "bottom_banner_url";
    public static final String PROMO_BANNER_URL = "promo_banner_url";

    private final LanguageService languageService;

    public LanguageManageController(LanguageService languageService) {
        this.languageService = languageService;
    }

    @GetMapping
    @PreAuthorize("hasAuthority('portal.lang.read') && checkAccessScope(#portal)")
    public JSONObject getLanguageProperties(Portal portal) {
        JSONObject result = new JSONObject();
        // The set is reduced to tag strings, and the loop below maps each tag back through
        // PortalLanguage.byTag. Every language in the set therefore becomes a top-level key
        // holding its properties, next to language_set and default_language.
        JSONArray languageSet = languageService.getLanguageSet(portal).stream()
                .map(PortalLanguage::getTag)
                .collect(JsonUtils.arrayCollector());
        result.put(LANGUAGE_SET, languageSet);

        String defaultLanguage = languageService.getDefaultLanguage(portal);
        result.put(DEFAULT_LANGUAGE, defaultLanguage);

        for (Object nameLang : languageSet) {
            PortalLanguage currentLang = PortalLanguage.byTag(nameLang.toString());
            JSONObject propertyCurrentLang = languageService.getSpecificLanguageProperties(portal, currentLang);

            result.put(currentLang.getTag(), propertyCurrentLang);
        }
        return result;
    }

    @PostMapping(path = "/common")
    @PreAuthorize("hasAuthority('portal.lang.write') && checkAccessScope(#portal) && hasPortalEditAccess(#portal)")
    public void setLanguageCommonProperties(JSONObject data, Portal portal) throws ElvisException {
        JSONArray languageArray = data.optJSONArray(LANGUAGE_SET);
        // A null default lets a missing default_language be told apart from an empty one; an empty
        // string passes this check but must then appear in the set.
        String paramDefaultLang = data.optString(DEFAULT_LANGUAGE, null);

        if (languageArray == null || paramDefaultLang == null) {
            throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("elvis.missing.param", LANGUAGE_SET + ", " + DEFAULT_LANGUAGE));
        }

        List<String> languageSet = JsonUtils.toList(languageArray, String.class);
        // Membership is an exact string match: with the set ["ru","en"], a default of "en" passes
        // and "de" is rejected with 400.
        if (!languageSet.contains(paramDefaultLang)) {
            throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("elvis.lang.set.noncontain.default.lang"));
        }
        languageService.setLanguageCommonProperties(portal, languageSet, paramDefaultLang);
    }

    @PatchMapping(path = "/specific")
    @PreAuthorize("hasAuthority('portal.lang.write') && checkAccessScope(#portal) && hasPortalEditAccess(#portal)")
    public void setLanguageProperties(JSONObject data, Portal portal) throws ElvisException {
        // optString yields "" for a missing key, so an absent language and an empty one both get
        // 400.
        String lang = data.optString(LANGUAGE);
        if (lang.isEmpty()) {
            throw new ElvisException(HttpStatus.BAD_REQUEST, MessageService.getMessage("elvis.missing.param", LANGUAGE));
        }

        PortalLanguage portalLanguage = PortalLanguage.byTag(lang);
        JSONObject messages = data.optJSONObject(MESSAGES);
        // Messages are written only when the key is present, but the redirect properties below are
        // always passed to the service, with nulls for whatever was absent.
        if (messages != null){
            Map<String, Object> messagesMap = messages.toMap();
            languageService.setMessageLanguageProperties(portal, portalLanguage, messagesMap);
        }

        String defaultRedirectUrl = null;
        JSONObject redirectBySchedule = null;
        JSONObject redirectUrlList = data.optJSONObject(REDIRECT_URL_LIST);
        if (redirectUrlList != null) {
            // Inside redirect_url_list, a missing default becomes "" rather than null. The banner
            // URLs below use null when absent.
            defaultRedirectUrl = redirectUrlList.optString(DEFAULT_REDIRECT_URL);
            redirectBySchedule = redirectUrlList.optJSONObject(REDIRECT_BY_SCHEDULE);
        }
        String bannerRedirect = data.optString(BOTTOM_BANNER_URL, null);
        String promoRedirect = data.optString(PROMO_BANNER_URL, null);
        languageService.setRedirectLanguageProperties(portal, portalLanguage, defaultRedirectUrl,
                redirectBySchedule, bannerRedirect, promoRedirect);
    }
}
