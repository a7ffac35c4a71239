/*
 * Fills the model, before rendering, with per-portal look-and-feel data: stylesheet URL, locale,
 * enabled languages, user agreement position, footer text, linked resources such as favicon,
 * background, header and promo images, custom CSS and JS paths, and the common style. Nothing is
 * added unless the request's WrapRequest asks for custom parts. preprocess resolves the portal and
 * router session, then calls four setters in turn, and each writes its own model attributes. The
 * static maps translate model attribute names, or for banners view names, into the LinkName keys
 * used to look up resources.
 */
package org.cyberix.portal.app.pipeline.stages;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cyberix.portal.app.pipeline.PreRenderStage;
import org.cyberix.portal.app.pipeline.WrapRequest;
import org.cyberix.portal.app.util.ScheduledResourceSelector;
import org.cyberix.portal.commons.CyberixPortalCommonsConstants;
import org.cyberix.portal.core.MessageName;
import org.cyberix.portal.core.Portal;
import org.cyberix.portal.core.PortalLanguage;
import org.cyberix.portal.core.PortalResource;
import org.cyberix.portal.core.property.Module;
import org.cyberix.portal.core.property.Values;
import org.cyberix.portal.core.property.modules.ConfigProperties;
import org.cyberix.portal.core.property.modules.LangProperties;
import org.cyberix.portal.core.property.values.LanguageSet;
import org.cyberix.portal.core.property.values.UserAgreementPosition;
import org.cyberix.portal.core.resource.LinkKey;
import org.cyberix.portal.core.resource.LinkName;
import org.cyberix.portal.database.PortalDatabase;
import org.cyberix.portal.database.dao.MessagesDao;
import org.cyberix.portal.database.dao.PortalResourcesDao;
import org.cyberix.portal.database.dao.PropertiesDao;
import org.cyberix.portal.object.RouterSession;
import org.cyberix.portal.tools.LocaleUtils;
import org.cyberix.portal.tools.ServletTools;
import org.json.JSONObject;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.ModelAndView;

/**
 * Тулза для загрузки общих данных и ресурсов.
 */
@Component
public class CustomPartsLoader implements PreRenderStage {

    /**
     * This is a formatter logger, so messages use printf-style placeholders such as %s and %d.
     */
    private static final Logger logger = LogManager.getFormatterLogger(CustomPartsLoader.class);

    /**
     * Maps a model attribute name to a link; each of these is published as a JSON object with id,
     * url, mimeType and params.
     */
    private static final Map<String, LinkName> RESOURCE_LINKS;
    /**
     * Keyed by view name, not attribute name: view index gets the start promo image and view
     * success gets the final one, both under the one attribute promoImage.
     */
    private static final Map<String, LinkName> PROMO_BANNERS_LINKS;
    /**
     * Maps an attribute name to the custom CSS or JS link; these are published as plain path
     * strings and resolved per language, not through the scheduled selector.
     */
    private static final Map<String, LinkName> PORTAL_RESOURCES;
    private final PropertiesDao propertiesDao;
    private final MessagesDao messagesDao;
    private final PortalResourcesDao portalResourcesDao;
    private final ScheduledResourceSelector resourceSelector;

    static {
        // Each static map is filled as a mutable HashMap and then wrapped read-only, so the shared
        // constants cannot be changed after class initialisation.
        final Map<String, LinkName> resourceLinks = new HashMap<>();

        resourceLinks.put("favicon", LinkName.FAVICON);
        resourceLinks.put("bgImage", LinkName.BACKGROUND);
        resourceLinks.put("topImage", LinkName.HEADER_IMAGE);

        RESOURCE_LINKS = Collections.unmodifiableMap(resourceLinks);
    }

    static {
        final Map<String, LinkName> promoBannersLinks = new HashMap<>();

        promoBannersLinks.put("index", LinkName.PROMO_START_IMAGE);
        promoBannersLinks.put("success", LinkName.PROMO_FINAL_IMAGE);

        PROMO_BANNERS_LINKS = Collections.unmodifiableMap(promoBannersLinks);
    }

    static {
        final Map<String, LinkName> portalResources = new HashMap<>();

        portalResources.put("customCssUrl", LinkName.CUSTOM_CSS);
        portalResources.put("customJsUrl", LinkName.CUSTOM_JS);

        PORTAL_RESOURCES = Collections.unmodifiableMap(portalResources);
    }

    public CustomPartsLoader(final PortalDatabase database,
                             final ScheduledResourceSelector resourceSelector) {
        this.propertiesDao = database.getProperties();
        this.messagesDao = database.getMessages();
        this.portalResourcesDao = database.getPortalResources();
        this.resourceSelector = resourceSelector;
    }

    @Override
    public void preprocess(final HttpServletRequest request, final ModelAndView view, final WrapRequest annotation) {
        // When custom parts are not requested, none of the attributes below are set, so templates
        // that use them must only be reached with this flag on.
        if (annotation.loadCustomParts()) {
            final Portal portal = PortalLoad.getPortal(request);
            final RouterSession session = RouterSession.forHttpSession(request.getSession());
            setStyle(view, portal);
            setCommonModelParams(view, portal);
            setCommonMessages(view, portal);
            // setResources is the only step that needs the router session, which it passes on to
            // the scheduled resource selector.
            setResources(view, portal, session);
        }
    }

    private void setStyle(final ModelAndView view, final Portal portal) {
        // generatedCss is always an empty string here; the stylesheet is referenced by URL
        // instead, built from the portal and the current language.
        view.addObject("generatedCss", "");
        view.addObject("generatedCssUrl", ServletTools.getStylesPath(portal, LocaleUtils.getCurrent()));
    }

    private void setCommonModelParams(final ModelAndView view, final Portal portal) {
        view.addObject("locale", LocaleUtils.getCurrent().toLocale());
        view.addObject("disableControls", false);
        final Values langProps = propertiesDao
                .getProperties(Module.LANGUAGES, portal.getId());
        final LanguageSet enabledSet = langProps.getOrDefault(LangProperties.ENABLED_SET);
        // Each enabled language tag maps to true, so templates can test a tag by lookup; for
        // example, a set of en and ru gives {en=true, ru=true}. Collectors.toMap throws if two
        // languages share a tag.
        final Map<String, Boolean> enabledLangs = enabledSet.stream().collect(
                Collectors.toMap(PortalLanguage::getTag, lang -> true));
        view.addObject("portalLocales", enabledLangs);

        final Values config = propertiesDao.getProperties(Module.VP_CONFIG, portal.getId());
        final UserAgreementPosition userAgreementPosition = config.getOrDefault(ConfigProperties.USER_AGREEMENT_POSITION);
        // The value is passed as its name string and falls back to the property default when the
        // portal has not set it.
        view.addObject("userAgreementPosition", userAgreementPosition.getName());
    }

    private void setCommonMessages(final ModelAndView view, final Portal portal) {
        final Map<MessageName, String> messages = messagesDao.getAllMessages(portal.getId(), LocaleUtils.getCurrent());
        // A missing footer message becomes an empty string rather than null.
        view.addObject("siteDescr", messages.getOrDefault(MessageName.FOOTER, ""));
    }

    private void setResources(final ModelAndView view, final Portal portal, final RouterSession session) {
        // Only the views index and success have a promo banner link; for any other view name this
        // lookup gives null.
        final LinkName promoBannerLink = PROMO_BANNERS_LINKS.get(view.getViewName());
        final Map<String, LinkName> promoBannersLinks = Collections.singletonMap("promoImage", promoBannerLink);

        // All scheduled resources for this portal and session, grouped by link. The whole map is
        // also published as resourceLinks, keyed by each link's value string.
        final Map<LinkName, List<JSONObject>> selectedResources = resourceSelector.selectResources(portal, session);
        JSONObject resourcesJson = new JSONObject();
        selectedResources.forEach((k, v) -> resourcesJson.put(k.value(), v));
        view.addObject("resourceLinks", resourcesJson);
        // promoImage and the three fixed resource attributes are built the same way, each as one
        // JSON object with id, url, mimeType and params.
        Stream.of(promoBannersLinks, RESOURCE_LINKS)
                .flatMap(map -> map.entrySet().stream())
                .forEach(entry -> {
                    final String attrName = entry.getKey();
                    final LinkName linkName = entry.getValue();
                    final List<JSONObject> resource = selectedResources.get(linkName);
                    Integer id;
                    String url;
                    String mimeType;
                    JSONObject params;
                    Map<String, Object> extraProperties = new HashMap<>();
                    // With no linked resource, a placeholder is used: empty url and mimeType and
                    // empty params. In org.json, putting a null id leaves the id key out of the
                    // object.
                    if (resource == null || resource.isEmpty()) {
                        id = null;
                        url = "";
                        mimeType = "";
                        params = new JSONObject();
                    } else {
                        final int listSize = resource.size();

                        // Only the first resource is used and any extras are just reported; for
                        // example, two resources on one link log a warning with count 2.
                        if (listSize > 1) {
                            logger.warn("More than one resource is linked to %s at %s: %d",
                                    linkName, portal, listSize);
                        }

                        final JSONObject jsonObject = resource.get(0);
                        id = jsonObject.getInt("id");
                        // The URL is derived from the resource id alone.
                        url = ServletTools.getResourcePath(jsonObject.getInt("id"));
                        mimeType = jsonObject.get("mimeType").toString();
                        params = jsonObject.getJSONObject("params");
                        // For promo banner links this adds carouselId. These extra keys seed the
                        // object before the standard keys are put, so a standard key would
                        // overwrite an extra one with the same name.
                        addExtraProperties(linkName, jsonObject, extraProperties);
                    }
                    final JSONObject jsonObject = new JSONObject(extraProperties);
                    jsonObject.put("id", id);
                    jsonObject.put("url", url);
                    jsonObject.put("mimeType", mimeType);
                    jsonObject.put("params", params);
                    view.addObject(attrName, jsonObject);
                });
        final PortalLanguage language = LocaleUtils.getCurrent();
        final int portalId = portal.getId();
        // A custom CSS or JS attribute is an empty string when no resource exists for this portal,
        // link and current language; otherwise it is a path built from those three.
        PORTAL_RESOURCES.forEach((attrKey, linkName) -> {
            final List<PortalResource> list = portalResourcesDao
                    .get(new LinkKey(portalId, linkName, language));
            final String pathFile = list.isEmpty() ? "" : ServletTools.getPortalResourcePath(portal, linkName, language);
            view.addObject(attrKey, pathFile);
        });
        // commonStyle is the text of the first COMMON_STYLE resource for this portal and language,
        // parsed as JSON and turned into a plain map for the template.
        view.addObject("commonStyle", new JSONObject(portalResourcesDao
                .get(new LinkKey(portalId, LinkName.COMMON_STYLE, language))
                .get(0)
                .getContent()
                .getText()
                ).toMap()
        );
    }

    /**
     * Only links in the shared promo banner set get carouselId from the resource; other links get
     * no extra keys.
     */
    private void addExtraProperties(LinkName linkName, JSONObject resource, Map<String, Object> props) {
        if (CyberixPortalCommonsConstants.PROMO_BANNERS.contains(linkName)) {
            props.put("carouselId", resource.getInt("carouselId"));
        }
    }
}
